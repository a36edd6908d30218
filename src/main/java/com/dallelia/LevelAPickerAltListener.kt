/*
 * Stores a picker's new value as engine1Settings.levelA and bumps levelARev, skipping both when
 * the value is unchanged.
 */
package com.dallelia

import android.widget.NumberPicker

internal object LevelAPickerAltListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (dallelia.engine1Settings.levelA == newVal) return
        dallelia.engine1Settings.levelA = newVal
        dallelia.levelARev++
    }
}
