package com.rs.systembattery.bulter.diary.calcore.bean

/**
 * One cell of a month page: type 0 is a leading day of the previous month, 1 a day of this month,
 * 2 a trailing day of the next month; solar is its date [year, month(1-12), day].
 */
class CalendarDay(val type: Int, val solar: IntArray)
