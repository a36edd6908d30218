/*
 * Stores a user's seek bar position through setAmPm on alarmStore's alarm, then bumps the store's
 * amPmRevision.
 */
package com.dallelia

import android.widget.SeekBar

class AmPmSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmStore.alarm().setAmPm(progress)
        }
        // The revision goes up on every progress change, including ones set from code.
        val store = dallelia.alarmStore
        store.setAmPmRevision(store.amPmRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
