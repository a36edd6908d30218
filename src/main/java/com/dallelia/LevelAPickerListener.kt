/*
 * Writes a changed picker value into engine1Settings.levelA and increments levelARev; an equal
 * value returns early, with no revision bump.
 */
package com.dallelia

import android.widget.NumberPicker

internal object LevelAPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.engine1Settings.levelA == newVal) return
        dallelia.engine1Settings.levelA = newVal
        dallelia.levelARev++
    }
}
