/*
 * Copies a changed picker value into the alarm's repeat count and adds one to the store's count
 * revision. An equal value returns early.
 */
package com.dallelia

import android.widget.NumberPicker

internal object AlarmRepeatCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().repeatCount() == newVal) return

        store.alarm().setRepeatCount(newVal)
        store.setCountRevision(store.countRevision() + 1)
    }
}
