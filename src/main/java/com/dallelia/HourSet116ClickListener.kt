/*
 * On click, sets the hour of alarmStore's alarm to 116 and bumps dallelia's hour revision.
 */
package com.dallelia

import android.view.View

internal object HourSet116ClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        store.alarm().setHour(116)
        dallelia.setHourRevision(dallelia.hourRevision() + 1)
    }
}
