/*
 * Writes a changed picker value into alarmSettings.rangeA and increments rangeARev; an equal value
 * returns before either happens.
 */
package com.dallelia

import android.widget.NumberPicker

internal object RangeAPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.rangeA == newVal) return
        dallelia.alarmSettings.rangeA = newVal
        dallelia.rangeARev++
    }
}
