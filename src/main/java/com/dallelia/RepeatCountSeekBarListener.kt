/*
 * Seek-bar handler for the alarm's repeat count; only a user drag writes the value.
 */
package com.dallelia

import android.widget.SeekBar

class RepeatCountSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmStore.alarm().setRepeatCount(progress)
        }
        // The count revision rises on every progress change, including one set in code, which
        // leaves repeatCount as it was.
        val store = dallelia.alarmStore
        store.setCountRevision(store.countRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
