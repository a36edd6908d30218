/*
 * Writes a picked value into the reminder and bumps the reminder revision; an equal value returns
 * early without either step.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ReminderPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.reminder().reminderValue() == newVal) return

        store.reminder().setReminderValue(newVal)
        dallelia.setReminderRevision(dallelia.reminderRevision() + 1)
    }
}
