package com.dallelia

import android.view.View

/**
 * Click handler that toggles valueJ: a positive value becomes 0, and 0 or less becomes 40.
 * revisionB is bumped either way.
 */
internal object ValueJToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        if (dallelia.alarmSettings.valueJ > 0) dallelia.alarmSettings.valueJ = 0 else 40.also {
            dallelia.alarmSettings.valueJ = it
        }
        dallelia.revisionB++
    }
}
