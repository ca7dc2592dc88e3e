package com.rs.systembattery.bulter.util

import java.util.Calendar

/**
 * Remembers, per month, the days on which the battery reported charging.
 */
object SJChargingHistoryUtils {

    private fun monthKey(calendar: Calendar) =
        "charging_days_${calendar.get(Calendar.YEAR)}_${calendar.get(Calendar.MONTH) + 1}"

    private fun days(key: String): Set<String> =
        SJMmkvUtil.getString(key)?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    /** Records today when the battery is charging. */
    fun record(isCharging: Boolean) {
        if (!isCharging) return
        val now = Calendar.getInstance()
        val key = monthKey(now)
        val day = now.get(Calendar.DAY_OF_MONTH).toString()
        val days = days(key)
        if (day !in days) SJMmkvUtil.set(key, (days + day).joinToString(","))
    }

    /** Whether the battery charged on this day of the current month. */
    fun isCharging(day: Int): Boolean = day.toString() in days(monthKey(Calendar.getInstance()))
}
