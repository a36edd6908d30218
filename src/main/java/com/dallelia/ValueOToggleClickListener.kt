package com.dallelia

import android.view.View

/**
 * Click handler that switches valueO between 0 and 255: any positive value becomes 0, otherwise
 * 255.
 */
internal object ValueOToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.alarmSettings.valueO = if (dallelia.alarmSettings.valueO > 0) 0 else 255
        dallelia.valueORev++
    }
}
