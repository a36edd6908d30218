/*
 * Stores the picked repeat count in the settings. dallelia's repeat count revision increments only
 * when the stored count differs from newVal, so re-selecting the current value changes nothing.
 */
package com.dallelia

import android.widget.NumberPicker

object RepeatCountPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val repeatCount = store.settings().getRepeatCount()
        if (repeatCount != newVal) {
            store.settings().setRepeatCount(newVal)
            dallelia.setRepeatCountRevision(dallelia.getRepeatCountRevision() + 1)
        }
    }
}
