/*
 * Stores the picked value as the panel alpha setting. dallelia's panel alpha revision goes up by
 * one only when the value actually changes; an equal newVal does nothing.
 */
package com.dallelia

import android.widget.NumberPicker

object PanelAlphaPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val panelAlpha = store.settings().getPanelAlpha()
        if (panelAlpha != newVal) {
            store.settings().setPanelAlpha(newVal)
            dallelia.setPanelAlphaRevision(dallelia.getPanelAlphaRevision() + 1)
        }
    }
}
