/*
 * Writes user-driven seek bar progress into the timer hours and bumps dallelia's hours revision
 * counter.
 */
package com.dallelia

import android.widget.SeekBar

class HourSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
        // The revision still rises when fromUser is false, so programmatic progress updates mark a
        // change even though the hours stay as they were.
        if (fromUser) dallelia.appState.timerSettings().setHours(progressValue)
        dallelia.setHoursRevision(dallelia.getHoursRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
