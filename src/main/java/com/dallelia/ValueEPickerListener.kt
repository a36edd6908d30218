/*
 * Number-picker handler for valueE. It writes and bumps valueERev only when the picked value
 * differs from the stored one.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ValueEPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueE == newVal) return
        dallelia.alarmSettings.valueE = newVal
        dallelia.valueERev++
    }
}
