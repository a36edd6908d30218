package com.dallelia

import android.widget.SeekBar

/**
 * Seek-bar handler for the W value; starting and stopping a touch do nothing.
 */
class WValueSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.setWValue(progress)
        }
        // This runs even when fromUser is false, so a progress set in code bumps wValueRev without
        // calling setWValue.
        dallelia.wValueRev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
