package com.dallelia

import android.widget.NumberPicker

internal object F1Q0PickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Equal values return early and leave the revision unchanged.
        if (dallelia.alarmSettings.valueE == newVal) return
        dallelia.alarmSettings.valueE = newVal
        dallelia.f1Q0Rev++
    }
}
