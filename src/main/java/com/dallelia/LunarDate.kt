package com.dallelia

/**
 * A lunar date whose month can be named with a Chinese numeral (正 for the first month).
 */
class LunarDate {

    companion object {
        /**
         * Index 0 is month 1; getMonthName subtracts 1.
         */
        private val MONTH_NAMES = arrayOf(
            "\u6B63", "\u4E8C", "\u4E09", "\u56DB", "\u4E94", "\u516D",
            "\u4E03", "\u516B", "\u4E5D", "\u5341", "\u5341\u4E00", "\u5341\u4E8C"
        )
    }

    private var year = 0
    private var month = 1
    private var day = 1

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    /** Brings the date into a lunar date's range: month 1..12, day 1..30. */
    fun convert() {
        // Clamps rather than wraps: 13 becomes 12, and 0 becomes 1.
        month = month.coerceIn(1, 12)
        day = day.coerceIn(1, 30)
    }

    /** The month as a Chinese numeral: 正, 二, 三 … 十一, 十二. */
    fun getMonthName(): String = MONTH_NAMES[month.coerceIn(1, 12) - 1]
}
