/*
 * Stores a picker's new value as the settings' click count and bumps the click revision, only when
 * it differs from the stored count.
 */
package com.dallelia

import android.widget.NumberPicker

object ClickCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val tens = store.settings().getClickCount()
        if (tens != newVal) {
            store.settings().setClickCount(newVal)
            store.setClickRevision(store.getClickRevision() + 1)
        }
    }
}
