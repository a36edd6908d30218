/*
 * Copies the picker's new value into the pointer size setting. dallelia's pointer size revision
 * rises only when the stored size differs, so an unchanged pick writes nothing.
 */
package com.dallelia

import android.widget.NumberPicker

object PointerSizePickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val pointerSize = store.settings().getPointerSize()
        if (pointerSize != newVal) {
            store.settings().setPointerSize(newVal)
            dallelia.setPointerSizeRevision(dallelia.getPointerSizeRevision() + 1)
        }
    }
}
