package com.dallelia

import android.widget.NumberPicker

/**
 * Sets the duration; an equal value returns before the revision is bumped.
 */
internal object AlarmDurationPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange (picker: NumberPicker, oldVal: Int, newVal: Int) {
        val store = dallelia.alarmStore
        // The revision moves only when the stored duration differs from the picked one.
        if (store.alarm().duration() == newVal) return

        store.alarm().setDuration(newVal)
        dallelia.setDurationRevision(dallelia.durationRevision() + 1)
    }
}
