/*
 * Shows the battery's health, temperature and voltage, all read once in initData from the last
 * battery broadcast, with "--" for each when no broadcast is available.
 */
package com.rs.systembattery.bulter.ui.home

import android.os.BatteryManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.batteryState
import com.rs.systembattery.bulter.util.batteryTemperature

/**
 * 电池寿命预警: the battery's health, temperature and voltage from the battery broadcast.
 */
class XTBatteryLifeWarnActivity : XTBaseActivity() {

    override fun setLayoutId(): Int = R.layout.zh_activity_battery_life_warn

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initData() {
        val battery = batteryState()
        // A missing broadcast gives null and shows "--". A health code not listed here, including
        // a missing extra read as 0, shows 未知.
        val health = when (battery?.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
            null -> "--"
            BatteryManager.BATTERY_HEALTH_GOOD -> "良好"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "过热"
            BatteryManager.BATTERY_HEALTH_DEAD -> "损坏"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "过压"
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "故障"
            BatteryManager.BATTERY_HEALTH_COLD -> "过冷"
            else -> "未知"
        }
        findViewById<TextView>(R.id.tv_health).text = "电池健康：$health"
        // The temperature arrives in tenths of a degree, so an extra of 312 shows 31.2°C.
        findViewById<TextView>(R.id.tv_temperature).text = "电池温度：" +
                (battery?.let { "${it.batteryTemperature()}°C" } ?: "--")
        // The voltage is shown as reported, in millivolts, and a missing extra shows 0mV.
        findViewById<TextView>(R.id.tv_voltage).text = "电池电压：" +
                (battery?.let { "${it.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)}mV" } ?: "--")
    }
}
