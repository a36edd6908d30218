/*
 * Writes seek bar moves to the engine 1 level and counts every progress change.
 */
package com.dallelia

import android.widget.SeekBar

class Engine1SeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.engine1Settings.setEngine1Level(progress)
        }
        // Increments on every change, including programmatic progress updates.
        dallelia.engine1LevelRev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
