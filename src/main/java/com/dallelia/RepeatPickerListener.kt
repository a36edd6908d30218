/*
 * Writes a picked repeat value into the current alarm and bumps the store's count revision,
 * skipping both when the value is unchanged.
 */
package com.dallelia

import android.widget.NumberPicker

internal object RepeatPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().repeat() == newVal) return

        store.alarm().setRepeat(newVal)
        store.setCountRevision(store.countRevision() + 1)
    }
}
