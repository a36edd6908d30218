/*
 * Copies the picked value into the speed setting. The speed revision on dallelia.appState rises by
 * one only when the stored speed differs from newVal.
 */
package com.dallelia

import android.widget.NumberPicker

object SpeedPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val speed = store.settings().getSpeed()
        if (speed != newVal) {
            store.settings().setSpeed(newVal)
            store.setSpeedRevision(store.getSpeedRevision() + 1)
        }
    }
}
