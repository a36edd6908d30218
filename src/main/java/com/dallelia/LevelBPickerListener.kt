/*
 * Writes a changed picker value into engine1Settings.levelB and increments levelBRev; an equal
 * value returns before either happens.
 */
package com.dallelia

import android.widget.NumberPicker

internal object LevelBPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.engine1Settings.levelB == newVal) return
        dallelia.engine1Settings.levelB = newVal
        dallelia.levelBRev++
    }
}
