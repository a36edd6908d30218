package com.dallelia

import android.widget.NumberPicker

internal object F1Y0PickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Identical values return early without bumping the revision.
        if (dallelia.alarmSettings.valueO == newVal) return
        dallelia.alarmSettings.valueO = newVal
        dallelia.f1Y0Rev++
    }
}
