package com.rs.systembattery.bulter.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/** The system's last battery broadcast, if there was one. */
fun Context.batteryState(): Intent? = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

/** The level in percent that a battery broadcast reports. */
fun Intent.batteryPercent(): Int {
    val level = getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
    val scale = getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    return if (scale > 0) level * 100 / scale else level
}

/** The temperature in °C that a battery broadcast reports (in tenths of a degree). */
fun Intent.batteryTemperature(): Float = getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
