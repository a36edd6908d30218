/*
 * Checks the alarm model kept in the static state of dallelia: persistence through saveAlarms and
 * loadAlarms, next-trigger arithmetic for interval, timer and weekly alarms, remaining-time texts
 * and the comparators. Each test starts from TestSupport.freshModel. storeAlarms saves and then
 * sorts the list, so the getters see the stored order. Alarms are placed in minutes relative to
 * the real clock, so expected values are computed from the same clock and not hard-coded.
 */
package com.dallelia

import com.dallelia.TestSupport.alarm
import com.dallelia.TestSupport.context
import com.dallelia.TestSupport.storeAlarms
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmStoreTest {
    @Before
    fun setUp() = TestSupport.freshModel()

    @Test
    fun alarmsSurviveSaveAndLoad() {
        val lunar = alarm(7, "Tea time", 90).apply { isLunar = true; year = 2030; month = 3; day = 5 }
        storeAlarms(alarm(3, "Wake up", 30), lunar)
        // Clearing the in-memory list first makes every later assertion depend on what loadAlarms
        // reads back from storage, not on the objects built above.
        dallelia.cCAlarmDataList.clear()
        dallelia.loadAlarms(context)
        assertEquals(listOf(3, 7), dallelia.getAlarms().map { it.id }.sorted())
        assertEquals("Tea time", dallelia.getAlarmName(7))
        val loaded = dallelia.getAlarms().first { it.id == 7 }
        // baseTime includes the lunar year, month and day set above, so equal values show that the
        // lunar date survives the round trip.
        assertEquals(lunar.baseTime(), loaded.baseTime())
        assertTrue(loaded.isLunar)
    }

    @Test
    fun intervalAlarmsRepeatAndTimersStopAfterTheirCount() {
        val interval = alarm(1, "", -125).apply { isInterval = true; repeatLength = 30 }
        // The base lies 125 minutes back and repeats every 30 minutes. After four steps it is
        // still 5 minutes in the past, so the fifth step, 25 minutes from now, is the first
        // occurrence ahead.
        val expected = interval.baseTime() + 5 * 30 * 60000L
        assertEquals(expected, dallelia.getAlarmTimeMillis(interval))
        val cal = Calendar.getInstance().apply { timeInMillis = expected }
        assertEquals(cal[Calendar.HOUR_OF_DAY], dallelia.nextHour)
        assertEquals(cal[Calendar.MINUTE], dallelia.nextMinute)
        // The flag is 1 while an occurrence is still ahead. The timer below gives 0 once its count
        // has run out.
        assertEquals(1, dallelia.nextTriggerFlag)

        val timer = alarm(2, "", -125).apply { isTimer = true; repeatLength = 30; repeatCount = 2 }
        // With repeatCount 2 the timer ends at base plus 60 minutes, which is 65 minutes ago. That
        // last time is still returned, and the flag drops to 0.
        assertEquals(timer.baseTime() + 60 * 60000L, dallelia.getAlarmTimeMillis(timer))
        assertEquals(0, dallelia.nextTriggerFlag)
    }

    @Test
    fun weeklyAlarmFiresOnItsNextWeekday() {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        val weekly = alarm(4, "", -10).apply {
            repeatInfo.isWeekly = true
            // DAY_OF_WEEK starts at 1, so Sunday maps to bit 0 of weekDays. Only tomorrow's bit is
            // set, and the base time 10 minutes ago has already passed today.
            repeatInfo.weekDays = 1 shl (tomorrow[Calendar.DAY_OF_WEEK] - 1)
        }
        val next = Calendar.getInstance().apply { timeInMillis = dallelia.getAlarmTimeMillis(weekly) }
        assertEquals(tomorrow[Calendar.DAY_OF_YEAR], next[Calendar.DAY_OF_YEAR])
        assertEquals(weekly.hour, next[Calendar.HOUR_OF_DAY])
    }

    @Test
    fun remainingTimeTexts() {
        // 90061000 ms is one day (86400000 ms) plus 3661000 ms, which is 1 h 1 min 1 s.
        assertEquals("1d 01:01:01", dallelia.formatRemainingTime(context, 90061000L, false))
        assertEquals("1d 1h 1m 1s", dallelia.formatDuration(context, 90061000L, true))
        storeAlarms(alarm(1, "Past", -5), alarm(2, "Soon", 61))
        assertEquals("Already over", dallelia.getRemainTimeText(context, 1, 0))
        // An alarm 61 minutes ahead may read 01:00 or 01:01, depending on how many seconds pass
        // before the text is built. Id 9 is not stored, so its text is null.
        assertTrue(dallelia.getRemainTimeText(context, 2, 0)!!.matches(Regex("01:0[01]:\\d\\d")))
        assertNull(dallelia.getRemainTimeText(context, 9, 0))
        assertEquals("Past", dallelia.getAlarmTitle(-1))
    }

    @Test
    fun nextAlarmIsTheEarliestStillAhead() {
        storeAlarms(alarm(1, "", -5), alarm(2, "", 50), alarm(3, "", 20))
        // Only ids 2 and 3 are ahead, and 20 minutes comes before 50.
        assertEquals(3, dallelia.getNextAlarm()!!.id)
        // activeCount is expected to count only the two alarms that are still ahead.
        assertEquals(2, dallelia.activeCount())
        storeAlarms(alarm(1, "", -5))
        assertNull(dallelia.getNextAlarm())
    }

    @Test
    fun comparatorsOrderAlarmsAndTimeEntries() {
        val early = alarm(1, "", 300).apply { start = 1000 }
        val late = alarm(2, "", 10).apply { start = 2000 }
        // AlarmStartComparator orders by the start field alone, so the alarm due much later still
        // sorts first.
        assertEquals(listOf(1, 2), listOf(late, early).sortedWith(AlarmStartComparator).map { it.id })
        // AlarmGapComparator orders by alarm time instead, which reverses the pair.
        assertEquals(listOf(2, 1), listOf(early, late).sortedWith(AlarmGapComparator).map { it.id })
        // Times 40 s apart: when a equals b and b equals c, a must equal c.
        val base = alarm(5, "", 10).apply { second = 0 }.baseTime()
        val (a, b, c) = listOf(0, 40, 80).map { s ->
            dallelia.Alarm().apply { setDate(Calendar.getInstance().apply { timeInMillis = base + s * 1000L }) } }
        val ab = AlarmGapComparator.compare(a, b); val bc = AlarmGapComparator.compare(b, c)
        // The assertion fails only if a equals b and b equals c while a and c differ.
        assertTrue(ab != 0 || bc != 0 || AlarmGapComparator.compare(a, c) == 0)
        val entries = listOf(dallelia.TimeEntry(9, 30), dallelia.TimeEntry(7, 45), dallelia.TimeEntry(9, 5))
        // Entries are ordered by hour, and minutes break ties, so 9:05 comes before 9:30.
        val sorted = entries.sortedWith(EntryHourComparator.then(EntryMinuteComparator))
        assertEquals(listOf(7 to 45, 9 to 5, 9 to 30), sorted.map { it.hour() to it.minute() })
    }

    @Test
    fun listenerSettingsSurviveSaveAndLoad() {
        // The listeners are called directly, without the screen, to change the shared settings
        // before they are saved.
        SpeedPickerListener.onValueChange(null, 0, 42)
        ToggleDayButtonListener.onClick(android.view.View(context))
        RangeASet116ClickListener.onClick(null)
        AddEntryClickListener.onClick(null)
        dallelia.saveSettings(context)
        // The speed changes after saving, so reading 42 back proves that loadSettings replaced the
        // in-memory value from storage.
        SpeedPickerListener.onValueChange(null, 42, 7)
        dallelia.loadSettings(context)
        assertEquals(42, dallelia.settings().getSpeed())
        assertEquals(95, dallelia.alarm().day())
        assertEquals(116, dallelia.alarmSettings.rangeA)
        assertEquals(listOf(10), dallelia.multipleTime().minutes())
    }
}
