package com.dallelia

import android.widget.NumberPicker

internal object F1PickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Skipping equal values avoids a revision bump when nothing changed.
        if (dallelia.alarmSettings.rangeA == newVal) return
        dallelia.alarmSettings.rangeA = newVal
        dallelia.f1S0Rev++
    }
}
