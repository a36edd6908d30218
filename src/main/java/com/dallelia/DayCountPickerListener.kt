/*
 * Stores the picked day count in the timer settings. The days revision on dallelia goes up by one
 * only when the stored value differs from newVal.
 */
package com.dallelia

import android.widget.NumberPicker

object DayCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val days = store.timerSettings().getDays()
        if (days != newVal) {
            store.timerSettings().setDays(newVal)
            dallelia.setDaysRevision(dallelia.getDaysRevision() + 1)
        }
    }
}
