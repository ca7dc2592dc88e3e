/*
 * Callback for a tapped calendar cell, given its view and CalendarDay (month type and date).
 */
package com.rs.systembattery.bulter.diary.calcore.listener

import android.view.View
import com.rs.systembattery.bulter.diary.calcore.bean.CalendarDay

interface DayClickListener {
    fun onDayClick(v: View, info: CalendarDay)
}
