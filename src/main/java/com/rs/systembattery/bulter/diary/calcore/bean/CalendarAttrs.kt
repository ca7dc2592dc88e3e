package com.rs.systembattery.bulter.diary.calcore.bean

import android.graphics.Color

/**
 * What MonthView reads to build and style its cells. minDate / maxDate stay null: a future day is
 * refused by MonthView's own check. otherMonthColor is the text colour of a day that is not selected.
 */
class CalendarAttrs {
    var minDate: IntArray? = null
    var maxDate: IntArray? = null
    var disableColor = Color.parseColor("#CCCCCC")
    /** 0: single choice. */
    var selectMode = 0
    /** The selected day [year, month, day], shown selected when its page is built. */
    var selectedDate: IntArray? = null
    var otherMonthColor = Color.parseColor("#333333")
    var selectedColor = Color.WHITE
    var canClickOtherMonth = false
}
