package com.dallelia

import android.widget.NumberPicker

/**
 * Number-picker handler for valueO. An unchanged value returns before the write, so valueORev
 * rises only on real changes.
 */
internal object ValueOPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueO == newVal) return
        dallelia.alarmSettings.valueO = newVal
        dallelia.valueORev++
    }
}
