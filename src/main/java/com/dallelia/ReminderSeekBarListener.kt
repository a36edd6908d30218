/*
 * Tracks a seek bar: user drags set the reminder value, while every progress change, from the user
 * or not, bumps the reminder revision.
 */
package com.dallelia

import android.widget.SeekBar

class ReminderSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if(fromUser) {
            dallelia.alarmStore.reminder().setReminderValue(progress)
        }
        dallelia.setReminderRevision(dallelia.reminderRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
