/*
 * Reads the battery temperature once from the last battery broadcast and shows it with a verdict,
 * or "--" for both when no broadcast is available.
 */
package com.rs.systembattery.bulter.ui.phonecool

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.batteryState
import com.rs.systembattery.bulter.util.batteryTemperature

/**
 * 手机降温: the battery temperature and whether it is high (above 40 °C).
 */
class XTPhoneCoolingActivity : XTBaseActivity() {

    override fun setLayoutId(): Int = R.layout.zh_activity_phone_cooling

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initData() {
        val battery = batteryState()
        val temperature = battery?.batteryTemperature()
        findViewById<TextView>(R.id.tv_temperature).text = "电池温度：" + (temperature?.let { "$it°C" } ?: "--")
        findViewById<TextView>(R.id.tv_state).text = when {
            temperature == null -> "--"
            // The test is strictly above 40. A reported 400 (tenths of a degree) is 40.0°C and
            // counts as normal, while 401 is 40.1°C and counts as high.
            temperature > 40 -> "温度偏高"
            else -> "温度正常"
        }
    }
}
