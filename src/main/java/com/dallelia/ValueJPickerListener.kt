/*
 * Number-picker handler for valueJ. An equal value returns early; otherwise valueJ is stored and
 * revisionB bumped.
 */
package com.dallelia

import android.widget.NumberPicker

internal object ValueJPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.valueJ == newVal) return
        dallelia.alarmSettings.valueJ = newVal
        dallelia.revisionB++
    }
}
