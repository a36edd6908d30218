/*
 * Copies a user's seek bar position into alarmSettings through setPeak; peakRev is incremented on
 * every progress change, including ones from code.
 */
package com.dallelia

import android.widget.SeekBar

class PeakSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.setPeak(progress)
        }
        dallelia.peakRev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
