/*
 * Clicking sets the alarm's day to 0 when it is positive, else to 95, then bumps the day revision.
 */
package com.dallelia

import android.view.View

internal object ToggleDayButtonListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        var day = store.alarm().day()
        if (day > 0) {
            day = 0
        } else {
            day = 95
        }
        store.alarm().setDay(day)
        dallelia.setDayRevision(dallelia.dayRevision() + 1)
    }
}
