/*
 * Flips the timer days between off and 30. Any positive count, such as 7, becomes 0, and 0 or less
 * becomes 30; dallelia's days revision then rises in both cases.
 */
package com.dallelia

import android.view.View

object ToggleDayClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        val days = store.timerSettings().getDays()
        if (days > 0) {
            store.timerSettings().setDays(0)
        } else {
            store.timerSettings().setDays(30)
        }
        dallelia.setDaysRevision(dallelia.getDaysRevision() + 1)
    }
}
