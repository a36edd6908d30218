package com.dallelia

import android.widget.SeekBar

/**
 * Seek-bar handler for valueC; starting and stopping a touch do nothing.
 */
class ValueCSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.valueC = progress
        }
        // This runs even when fromUser is false, so a progress set in code bumps revisionA without
        // writing valueC.
        dallelia.revisionA++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
