/*
 * Sets the alarm's hour from the slider only when the user drags it. The hour revision rises by
 * one on every progress change, including setProgress calls from code.
 */
package com.dallelia

import android.widget.SeekBar

class AlarmHourSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if(fromUser) {
            dallelia.alarmStore.alarm().setHour(progress)
        }
        dallelia.setHourRevision(dallelia.hourRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
