/*
 * Number-picker handler for valueC. It skips an unchanged value, so revisionA rises only when
 * valueC really changes.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ValueCPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueC == newVal) return
        dallelia.alarmSettings.valueC = newVal
        dallelia.revisionA++
    }
}
