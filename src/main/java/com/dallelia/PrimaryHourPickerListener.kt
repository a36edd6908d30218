/*
 * Writes a picked hour into the current alarm and bumps the hour revision; an unchanged hour
 * returns before either step.
 */
package com.dallelia

import android.widget.NumberPicker

internal object PrimaryHourPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().hour() == newVal) return

        store.alarm().setHour(newVal)
        dallelia.setHourRevision(dallelia.hourRevision() + 1)
    }
}
