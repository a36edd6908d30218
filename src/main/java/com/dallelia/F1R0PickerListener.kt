package com.dallelia

import android.widget.NumberPicker

internal object F1R0PickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // An unchanged value returns before the revision is bumped.
        if (dallelia.alarmSettings.valueF == newVal) return
        dallelia.alarmSettings.valueF = newVal
        dallelia.f1R0Rev++
    }
}
