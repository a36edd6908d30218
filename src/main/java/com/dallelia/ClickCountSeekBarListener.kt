/*
 * Copies a user's seek bar position into the settings' click count; the click revision rises on
 * every progress change.
 */
package com.dallelia

import android.widget.SeekBar

class ClickCountSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {
        if (fromUser) dallelia.appState.settings().setClickCount(progressValue)
        // Also bumped for changes made from code.
        dallelia.appState.setClickRevision(dallelia.appState.getClickRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
