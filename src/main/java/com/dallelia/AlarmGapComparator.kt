package com.dallelia

import java.util.Calendar
import java.util.Comparator

/**
 * Orders alarms by their next firing time, compared in whole minutes.
 */
internal object AlarmGapComparator : Comparator<dallelia.Alarm> {
    override fun compare(s1: dallelia.Alarm, s2: dallelia.Alarm): Int {
        val calendar = Calendar.getInstance()
        val store = dallelia.alarmStore
        // Note aCal belongs to s2 and bCal to s1, so the result is s1 minus s2.
        var aCal = store.alarmTime(s2)
        var bCal = store.alarmTime(s1)
        val now = System.currentTimeMillis()
        var aHr = s1.hour()
        var aMin = s1.minute()

        // Repeating or counting alarms use the time computed by the store
        if (s1.isRepeat || s1.isCount) {
            // The store fills refreshedHour and refreshedMinute, so they must be read right after
            // each refresh call.
            store.refresh(s1)
            aHr = store.refreshedHour()
            aMin = store.refreshedMinute()
        }

        var bHr = s2.hour()
        var bMin = s2.minute()

        if (s2.isRepeat || s2.isCount) {
            store.refresh(s2)
            bHr = store.refreshedHour()
            bMin = store.refreshedMinute()
        }

        // A time already past is rebuilt from the alarm's date with the refreshed clock time; year
        // is stored as an offset from 2000 and month is one-based, hence the +2000 and -1.
        if (aCal <= now) {
            calendar.set(s2.year() + 2000, s2.month() - 1, s2.dayOfMonth(), bHr, bMin, s2.second())
            aCal = calendar.timeInMillis
        }
        if (bCal <= now) {
            calendar.set(s1.year() + 2000, s1.month() - 1, s1.dayOfMonth(), aHr, aMin, s1.second())
            bCal = calendar.timeInMillis
        }
        // Each time is taken in whole minutes before comparing, e.g. 10:00:10 and 10:00:50 compare
        // as equal, so the order stays transitive.
        return (bCal / 60000).compareTo(aCal / 60000)
    }
}
