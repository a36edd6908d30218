/*
 * Seek-bar handler for the alarm's repeat length; only a user drag writes the value.
 */
package com.dallelia

import android.widget.SeekBar

class RepeatLengthSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmStore.alarm().setRepeatLength(progress)
        }
        // The repeat revision rises on every progress change, including one set in code, which
        // leaves repeatLength as it was.
        val store = dallelia.alarmStore
        store.setRepeatRevision(store.repeatRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
