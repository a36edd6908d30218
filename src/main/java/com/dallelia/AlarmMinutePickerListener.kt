/*
 * Copies a changed picker value into the alarm's minute, then adds one to the minute revision. An
 * equal value leaves both untouched.
 */
package com.dallelia

import android.widget.NumberPicker

internal object AlarmMinutePickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().minute() == newVal) return

        store.alarm().setMinute(newVal)
        dallelia.setMinuteRevision(dallelia.minuteRevision() + 1)
    }
}
