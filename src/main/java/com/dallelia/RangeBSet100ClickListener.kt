/*
 * Click handler that sets rangeB to 100 and bumps rangeBRev.
 */
package com.dallelia

import android.view.View

internal object RangeBSet100ClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.alarmSettings.rangeB = 100
        dallelia.rangeBRev++
    }
}
