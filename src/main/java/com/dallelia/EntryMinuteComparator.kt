/*
 * Orders time entries by ascending minute, e.g. minute 5 against minute 30 gives -25.
 */
package com.dallelia

import java.util.Comparator

internal object EntryMinuteComparator : Comparator<dallelia.TimeEntry> {
    override fun compare(w1: dallelia.TimeEntry, w2: dallelia.TimeEntry): Int {
        return w1.minute() - w2.minute()
    }
}
