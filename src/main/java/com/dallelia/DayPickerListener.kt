/*
 * Copies the picker's new value into the timer settings' days. Picking the value already stored
 * leaves both the setting and dallelia's days revision untouched.
 */
package com.dallelia

import android.widget.NumberPicker

object DayPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val days = store.timerSettings().getDays()
        if (days != newVal) {
            store.timerSettings().setDays(newVal)
            dallelia.setDaysRevision(dallelia.getDaysRevision() + 1)
        }
    }
}
