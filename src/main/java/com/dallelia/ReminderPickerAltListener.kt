/*
 * Number-picker handler that writes the picked value into the store's reminder. An unchanged value
 * returns before the write, so the reminder revision rises only on real changes.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ReminderPickerAltListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.reminder().reminderValue() == newVal) return

        store.reminder().setReminderValue(newVal)
        dallelia.setReminderRevision(dallelia.reminderRevision() + 1)
    }
}
