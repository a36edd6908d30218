/*
 * Flips the timer hours between off and a full day. Any positive value, such as 5, becomes 0, and
 * 0 or less becomes 24; the hours revision then rises by one in both cases.
 */
package com.dallelia

import android.view.View

object HourToggleClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        val hour = store.timerSettings().getHours()
        if (hour > 0) {
            store.timerSettings().setHours(0)
        } else {
            store.timerSettings().setHours(24)
        }
        dallelia.setHoursRevision(dallelia.getHoursRevision() + 1)
    }
}
