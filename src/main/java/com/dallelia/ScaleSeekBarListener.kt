/*
 * Writes user-driven seek bar progress into the scale setting and bumps dallelia's scale revision
 * counter.
 */
package com.dallelia

import android.widget.SeekBar

class ScaleSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
        // The revision still rises when fromUser is false, so programmatic progress updates mark a
        // change without writing the scale.
        if (fromUser) dallelia.appState.settings().setScale(progressValue)
        dallelia.setScaleRevision(dallelia.getScaleRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
