/*
 * Orders alarms by ascending start time, comparing the values their startTime calls return.
 */
package com.dallelia

import java.util.Calendar
import java.util.Comparator

internal object AlarmStartComparator : Comparator<dallelia.Alarm> {
    override fun compare(s1: dallelia.Alarm, s2: dallelia.Alarm): Int {
        Calendar.getInstance()
        return s1.startTime().compareTo(s2.startTime())
    }
}
