/*
 * Writes the picked hour into the timer settings. dallelia's hours revision rises by one only when
 * the stored hours differ from newVal.
 */
package com.dallelia

import android.widget.NumberPicker

object HourPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val hour = store.timerSettings().getHours()
        if (hour != newVal) {
            store.timerSettings().setHours(newVal)
            dallelia.setHoursRevision(dallelia.getHoursRevision() + 1)
        }
    }
}
