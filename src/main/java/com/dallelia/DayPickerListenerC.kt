package com.dallelia

import android.widget.NumberPicker

/**
 * Despite the day name, this sets duration; an equal value returns early.
 */
internal object DayPickerListenerC : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        if (store.alarm().duration() == newVal) return

        store.alarm().setDuration(newVal)
        dallelia.setDurationRevision(dallelia.durationRevision() + 1)
    }
}
