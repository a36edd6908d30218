/*
 * Writes user-driven seek bar progress into the opacity setting and increments dallelia's opacity
 * revision.
 */
package com.dallelia

import android.widget.SeekBar

class OpacitySeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
        // The revision still rises for progress set from code, when fromUser is false, even though
        // opacity is not written.
        if (fromUser) dallelia.appState.settings().setOpacity(progressValue)
        dallelia.setOpacityRevision(dallelia.getOpacityRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
