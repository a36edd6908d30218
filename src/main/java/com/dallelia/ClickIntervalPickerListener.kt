/*
 * Copies a number picker's new value into the click interval setting. The click revision on
 * dallelia.appState rises by one only when the stored value differs from newVal.
 */
package com.dallelia

import android.widget.NumberPicker

object ClickIntervalPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val clickInterval = store.settings().getClickInterval()
        if (clickInterval != newVal) {
            store.settings().setClickInterval(newVal)
            store.setClickRevision(store.getClickRevision() + 1)
        }
    }
}
