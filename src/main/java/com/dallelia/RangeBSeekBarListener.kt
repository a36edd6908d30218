package com.dallelia

import android.widget.SeekBar

/**
 * Seek-bar handler for rangeB; starting and stopping a touch do nothing.
 */
class RangeBSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.rangeB = progress
        }
        // This runs even when fromUser is false, so a progress set in code, as refresh does, bumps
        // rangeBRev without writing rangeB.
        dallelia.rangeBRev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
