/*
 * Stores the slider's progress as the alarm's day only for user drags. The day revision still
 * rises on every progress change, including code-driven ones.
 */
package com.dallelia

import android.widget.SeekBar

class AlarmDaySeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if(fromUser) {
            dallelia.alarmStore.alarm().setDay(progress)
        }
        dallelia.setDayRevision(dallelia.dayRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
