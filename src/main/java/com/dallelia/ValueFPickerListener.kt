/*
 * Number-picker handler for valueF. An unchanged value returns before the write, so valueFRev
 * rises only on real changes.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ValueFPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueF == newVal) return
        dallelia.alarmSettings.valueF = newVal
        dallelia.valueFRev++
    }
}
