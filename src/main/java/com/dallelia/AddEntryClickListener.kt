/*
 * Appends the current entry's hour and minute to the alarm data on click, then marks the entry
 * saved and not dirty.
 */
package com.dallelia

import android.view.View

internal object AddEntryClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.alarmData.hours.add(dallelia.currentEntry.hour)
        dallelia.alarmData.minutes.add(dallelia.currentEntry.minute)
        dallelia.setSaved(true)
        dallelia.setDirty(false)
        dallelia.entryCount++
    }
}
