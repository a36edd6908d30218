package com.dallelia

import android.widget.NumberPicker

/**
 * Number-picker handler for valueK. It writes and bumps revisionC only when the picked value
 * differs from the stored one.
 */
internal object ValueKPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueK == newVal) return
        dallelia.alarmSettings.valueK = newVal
        dallelia.revisionC++
    }
}
