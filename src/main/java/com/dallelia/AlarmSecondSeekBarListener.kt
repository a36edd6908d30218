/*
 * Stores the slider's progress as the alarm's second only for user drags. The store's count
 * revision rises by one on every progress change, code-driven ones included.
 */
package com.dallelia

import android.widget.SeekBar

class AlarmSecondSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            dallelia.alarmStore.alarm().setSecond(progress)
        }
        val store = dallelia.alarmStore
        store.setCountRevision(store.countRevision() + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
