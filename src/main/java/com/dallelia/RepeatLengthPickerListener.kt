/*
 * Writes a picked repeat length into the current alarm and bumps the store's repeat revision,
 * skipping both when the value is unchanged.
 */
package com.dallelia

import android.widget.NumberPicker

internal object RepeatLengthPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().repeatLength() == newVal) return

        store.alarm().setRepeatLength(newVal)
        store.setRepeatRevision(store.repeatRevision() + 1)
    }
}
