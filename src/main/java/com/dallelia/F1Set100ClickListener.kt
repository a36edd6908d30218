package com.dallelia

import android.view.View

internal object F1Set100ClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Fixed preset of 100, applied even when already set.
        dallelia.alarmSettings.rangeB = 100
        dallelia.f1U0Rev++
    }
}
