/*
 * Copies the picker's new value into the opacity setting. dallelia's opacity revision is
 * incremented only when the stored opacity differs from newVal, so re-picking the same value is
 * ignored.
 */
package com.dallelia

import android.widget.NumberPicker

object OpacityPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val settingsStore = dallelia.appState.settings()
        val opacity = settingsStore.getOpacity()
        if (opacity != newVal) {
            settingsStore.setOpacity(newVal)
            dallelia.setOpacityRevision(dallelia.getOpacityRevision() + 1)
        }
    }
}
