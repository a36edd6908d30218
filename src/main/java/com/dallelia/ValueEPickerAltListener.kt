/*
 * Number-picker handler for valueE. An equal value returns early, so valueERev counts only actual
 * changes.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ValueEPickerAltListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueE == newVal) return
        dallelia.alarmSettings.valueE = newVal
        dallelia.valueERev++
    }
}
