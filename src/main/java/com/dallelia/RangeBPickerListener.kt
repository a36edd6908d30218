/*
 * Number-picker handler for rangeB. It returns early when the picked value equals the stored one,
 * so rangeBRev counts only real changes.
 */
package com.dallelia

import android.widget.NumberPicker

internal object RangeBPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.alarmSettings.rangeB == newVal) return
        dallelia.alarmSettings.rangeB = newVal
        dallelia.rangeBRev++
    }
}
