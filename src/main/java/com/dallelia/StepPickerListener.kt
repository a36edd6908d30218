/*
 * Stores the picked step value in the settings. dallelia's step revision increments only when the
 * stored step differs from newVal; an equal pick changes nothing.
 */
package com.dallelia

import android.widget.NumberPicker

object StepPickerListener : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        val store = dallelia.appState
        val step = store.settings().getStep()
        if (step != newVal) {
            store.settings().setStep(newVal)
            dallelia.setStepRevision(dallelia.getStepRevision() + 1)
        }
    }
}
