/*
 * Writes a picked value into the current alarm's period and bumps the store's count revision,
 * skipping both when the value is unchanged.
 */
package com.dallelia

import android.widget.NumberPicker

internal object PeriodPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().period() == newVal) return

        store.alarm().setPeriod(newVal)
        store.setCountRevision(store.countRevision() + 1)
    }
}
