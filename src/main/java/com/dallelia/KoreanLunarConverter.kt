package com.dallelia

import android.icu.util.Calendar
import android.icu.util.GregorianCalendar
import android.icu.util.ULocale
import android.os.Build

/**
 * Converts a Gregorian date to the Korean lunar date with the platform's ICU Korean (dangi) calendar.
 */
object KoreanLunarConverter {

    // The dangi calendar counts years from 2333 BC, so its extended year minus 2333 is the
    // Gregorian year in which that lunar year begins (2024 for the year starting 10 Feb 2024).
    private const val DANGI_YEAR_OFFSET = 2333

    /**
     * Returns [lunarYear, lunarMonth, lunarDay] for the given Gregorian date (month 1..12): the
     * year Gregorian-aligned like the calendar widget's ChineseCalendar value, the month 1..12 (a
     * leap month has the number of the month it follows), the day 1..30. Null before API 24 (no
     * ICU) or for a date that does not exist or lies outside the years 1..9999.
     */
    fun solarToLunar(year: Int, month: Int, day: Int): IntArray? {
        if (Build.VERSION.SDK_INT < 24) return null
        if (year < 1 || year > 9999 || month < 1 || month > 12 || day < 1) return null
        val solar = GregorianCalendar()
        // clear() drops the current time, so only the fields set below count.
        solar.clear()
        // Day 1 first, so getActualMaximum reads the month's length before the real day is set.
        solar.set(year, month - 1, 1)
        // Rejects days past the month's end, such as 30 February or 31 April.
        if (day > solar.getActualMaximum(Calendar.DAY_OF_MONTH)) return null
        // Noon keeps the instant inside the same local day whatever the DST shift.
        solar.set(year, month - 1, day, 12, 0, 0)

        val lunar = Calendar.getInstance(ULocale("ko_KR@calendar=dangi"))
        // The same instant, read in the dangi calendar of the default time zone.
        lunar.timeInMillis = solar.timeInMillis
        // ICU months are 0-based, hence the +1.
        return intArrayOf(
            lunar.get(Calendar.EXTENDED_YEAR) - DANGI_YEAR_OFFSET,
            lunar.get(Calendar.MONTH) + 1,
            lunar.get(Calendar.DAY_OF_MONTH)
        )
    }
}
