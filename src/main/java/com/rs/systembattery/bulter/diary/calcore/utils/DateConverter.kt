package com.rs.systembattery.bulter.diary.calcore.utils

import android.text.format.DateUtils
import com.rs.systembattery.bulter.diary.calcore.bean.CalendarDay
import java.util.Calendar
import java.util.TimeZone

object DateConverter {

    /** Today as [year, month(1-12), day]. */
    fun today(): IntArray {
        val c = Calendar.getInstance()
        return intArrayOf(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /** The days from 1970-01-01 to [year, month, day]: a later date has a bigger number. */
    fun toDays(date: IntArray?): Int {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(date!![0], date[1] - 1, date[2])
        return (c.timeInMillis / DateUtils.DAY_IN_MILLIS).toInt()
    }

    /** [year, month] of the month position months after startYear / startMonth. */
    fun toSolar(position: Int, startYear: Int, startMonth: Int): IntArray {
        val months = startMonth - 1 + position
        return intArrayOf(startYear + months / 12, months % 12 + 1)
    }

    /**
     * The cells of a month page, in weeks starting on Sunday: the previous month's days up to the
     * 1st (type 0), the month's days (type 1), then the next month's days to the week's end (type 2).
     */
    fun monthDays(year: Int, month: Int): List<CalendarDay> {
        val c = Calendar.getInstance()
        c.clear()
        c.set(year, month - 1, 1)
        val lead = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
        val count = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        c.add(Calendar.DAY_OF_MONTH, -lead)
        return List((lead + count + 6) / 7 * 7) { i ->
            val type = if (i < lead) 0 else if (i < lead + count) 1 else 2
            val day = CalendarDay(type, intArrayOf(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)))
            c.add(Calendar.DAY_OF_MONTH, 1)
            day
        }
    }
}
