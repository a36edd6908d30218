/*
 * Clicking sets the alarm's minute to 0 when it is positive, else to 10, e.g. 25 becomes 0, then
 * bumps the minute revision.
 */
package com.dallelia

import android.view.View

internal object ToggleMinuteClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        val minute = store.alarm().minute()
        if (minute > 0) {
            store.alarm().setMinute(0)
        } else {
            store.alarm().setMinute(10)
        }

        dallelia.setMinuteRevision(dallelia.minuteRevision() + 1)
    }
}
