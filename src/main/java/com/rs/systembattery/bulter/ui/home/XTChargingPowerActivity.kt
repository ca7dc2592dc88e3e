/*
 * Shows the current charge level, read once from the last battery broadcast, as a percent and as
 * progress on a BatteryPower2View.
 */
package com.rs.systembattery.bulter.ui.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.batteryPercent
import com.rs.systembattery.bulter.util.batteryState
import com.rs.systembattery.bulter.view.BatteryPower2View

/**
 * 充电中: the charge level now, as a bar and a percent.
 */
class XTChargingPowerActivity : XTBaseActivity() {

    override fun setLayoutId(): Int = R.layout.zh_activity_charging_power

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initData() {
        val battery = batteryState()
        // batteryPercent scales the level by the broadcast's scale, so a level of 45 on a scale of
        // 50 gives 90.
        val level = battery?.batteryPercent()
        // With no broadcast the text shows "--" and the view's progress is left unset.
        findViewById<TextView>(R.id.tv_percent).text = if (level == null) "--" else "$level%"
        level?.let { findViewById<BatteryPower2View>(R.id.bp_power).setProgress(it) }
    }
}
