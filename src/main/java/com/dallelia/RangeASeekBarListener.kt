/*
 * Copies a user's seek bar position into alarmSettings.rangeA; rangeARev is incremented on every
 * progress change, including ones from code.
 */
package com.dallelia

import android.widget.SeekBar

class RangeASeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmSettings.rangeA = progress
        }
        dallelia.rangeARev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
