/*
 * Number-picker handler for valueG. It skips equal values and bumps revisionA, the counter it
 * shares with the valueC handlers.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ValueGPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueG == newVal) return
        dallelia.alarmSettings.valueG = newVal
        dallelia.revisionA++
    }
}
