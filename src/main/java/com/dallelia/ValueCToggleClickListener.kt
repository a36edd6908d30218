/*
 * Click handler that toggles valueC: a positive value becomes 0, and 0 or less becomes 10.
 * revisionA is bumped either way.
 */
package com.dallelia

import android.view.View

internal object ValueCToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        if (dallelia.alarmSettings.valueC > 0) dallelia.alarmSettings.valueC = 0 else 10.also {
            dallelia.alarmSettings.valueC = it
        }
        dallelia.revisionA++
    }
}
