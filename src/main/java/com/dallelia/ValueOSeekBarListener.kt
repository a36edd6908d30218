package com.dallelia

import android.widget.SeekBar

/**
 * Seek-bar handler for valueO; starting and stopping a touch do nothing.
 */
class ValueOSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.valueO = progress
        }
        // This runs even when fromUser is false, so a progress set in code bumps valueORev without
        // writing valueO.
        dallelia.valueORev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
