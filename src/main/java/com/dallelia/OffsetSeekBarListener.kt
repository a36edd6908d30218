/*
 * Copies a user's seek bar position into the alarm through setOffset and bumps dallelia's offset
 * revision.
 */
package com.dallelia

import android.widget.SeekBar

class OffsetSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if(fromUser) {
            dallelia.alarmStore.alarm().setOffset(progress)
        }
        // Bumped on every change, including progress set from code.
        dallelia.setOffsetRevision(dallelia.offsetRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
