/*
 * Copies a changed picker value into the alarm's day and bumps the day revision. An unchanged
 * value returns first.
 */
package com.dallelia

import android.widget.NumberPicker

internal object AlarmDayPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().day() == newVal) return

        store.alarm().setDay(newVal)
        dallelia.setDayRevision(dallelia.dayRevision() + 1)
    }
}
