package com.rs.systembattery.bulter.diary.calcore.listener

interface OnPagerChangeListener {
    /** date is the page's [year, month]. */
    fun onPagerChanged(position: Int, date: IntArray?)
}
