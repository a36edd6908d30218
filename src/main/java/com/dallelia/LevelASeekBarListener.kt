/*
 * Copies a user's seek bar position into engine1Settings.levelA; levelARev is incremented on every
 * progress change, including ones from code.
 */
package com.dallelia

import android.widget.SeekBar

class LevelASeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.engine1Settings.levelA = progress
        }
        dallelia.levelARev++
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
