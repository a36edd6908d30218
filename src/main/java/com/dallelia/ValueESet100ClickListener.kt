/*
 * Click handler that sets valueE to 100 and bumps valueERev.
 */
package com.dallelia

import android.view.View

internal object ValueESet100ClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.alarmSettings.valueE = 100
        dallelia.valueERev++
    }
}
