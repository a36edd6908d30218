/*
 * Orders time entries by ascending hour, e.g. hour 7 against hour 9 gives -2.
 */
package com.dallelia

import java.util.Comparator

internal object EntryHourComparator : Comparator<dallelia.TimeEntry> {
    override fun compare(w1: dallelia.TimeEntry, w2: dallelia.TimeEntry): Int {
        return w1.hour() - w2.hour()
    }
}
