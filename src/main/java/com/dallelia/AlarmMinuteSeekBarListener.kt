/*
 * Writes the slider's progress into the alarm's minute only for user drags. The minute revision is
 * bumped on every progress change, including ones set from code.
 */
package com.dallelia

import android.widget.SeekBar

class AlarmMinuteSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmStore.alarm().setMinute(progress)
        }
        dallelia.setMinuteRevision(dallelia.minuteRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
