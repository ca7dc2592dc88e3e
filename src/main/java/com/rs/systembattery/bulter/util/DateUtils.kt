/*
 * Turns a year, a 1-based month and a day into a weekday name or a Date, both built from a cleared
 * calendar.
 */
package com.rs.systembattery.bulter.util

import java.util.Calendar
import java.util.Date

object DateUtils {
    /**
     * Indexed by DAY_OF_WEEK minus 1, because Calendar counts Sunday as 1.
     */
    private val WEEK = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /** The weekday name of year-month-day (month 1 to 12). */
    fun getWeek(year: Int, month: Int, day: Int): String =
        WEEK[calendar(year, month, day).get(Calendar.DAY_OF_WEEK) - 1]

    /** The start of that day. */
    fun getTime(year: Int, month: Int, day: Int): Date = calendar(year, month, day).time

    fun getCurrentTime(): Date = Date()

    private fun calendar(year: Int, month: Int, day: Int): Calendar = Calendar.getInstance().apply {
        // clear() drops the current time of day, so the Date is the start of that day in the
        // default time zone. Month 3 becomes calendar month index 2.
        clear()
        set(year, month - 1, day)
    }
}
