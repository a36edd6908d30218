/*
 * Copies the picker's new value into the repeat hours setting. dallelia's repeat hours revision
 * rises by one only when the stored hours differ from newVal.
 */
package com.dallelia

import android.widget.NumberPicker

object RepeatHourPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val repeatHours = store.settings().getRepeatHours()
        if (repeatHours != newVal) {
            store.settings().setRepeatHours(newVal)
            dallelia.setRepeatHoursRevision(dallelia.getRepeatHoursRevision() + 1)
        }
    }
}
