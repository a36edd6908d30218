/*
 * Clicking sets the reminder value to 0 when it is positive, else to 50, e.g. 0 becomes 50, and
 * bumps the reminder revision.
 */
package com.dallelia

import android.view.View

internal object ToggleReminderButtonListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        val rVal = store.reminder().reminderValue()
        if (rVal > 0) {
            store.reminder().setReminderValue(0)
        } else {
            store.reminder().setReminderValue(50)
        }
        dallelia.setReminderRevision(dallelia.reminderRevision() + 1)
    }
}
