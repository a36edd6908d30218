/*
 * Seek-bar handler for zeroTen; starting and stopping a touch do nothing.
 */
package com.dallelia

import android.widget.SeekBar

class ZeroTenSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.zeroTen = progress
        }
        // This bumps revisionA, which the valueC and valueG handlers share, even when fromUser is
        // false and nothing was written.
        dallelia.revisionA++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
