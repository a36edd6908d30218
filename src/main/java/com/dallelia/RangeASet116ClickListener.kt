/*
 * Click handler that sets rangeA in the shared alarm settings to 116, then bumps rangeARev.
 */
package com.dallelia

import android.view.View

internal object RangeASet116ClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.alarmSettings.rangeA = 116
        dallelia.rangeARev++
    }
}
