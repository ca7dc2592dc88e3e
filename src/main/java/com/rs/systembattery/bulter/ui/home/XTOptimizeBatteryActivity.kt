package com.rs.systembattery.bulter.ui.home

import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity

/**
 * 电池优化: shows the screen brightness and screen-off timeout, and lowers them on one tap (which is
 * why it needs permission to write system settings).
 */
class XTOptimizeBatteryActivity : XTBaseActivity() {

    override fun setLayoutId(): Int = R.layout.zh_activity_optimize_battery

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_optimize).setOnClickListener {
            // Only lowers: brightness at most 100 (manual mode), screen off after at most 30 s.
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            if (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0) > 100) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
            }
            if (Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0) > 30000) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
            }
            showSettings()
        }
    }

    override fun initData() {
        showSettings()
    }

    /** Brightness as 0-255 and the timeout in seconds; "--" when the system has no value. */
    private fun showSettings() {
        val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        val timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1)
        findViewById<TextView>(R.id.tv_brightness).text = "屏幕亮度：" + if (brightness < 0) "--" else "$brightness/255"
        findViewById<TextView>(R.id.tv_screen_off).text = "自动锁屏：" + if (timeout < 0) "--" else "${timeout / 1000}秒"
    }
}
