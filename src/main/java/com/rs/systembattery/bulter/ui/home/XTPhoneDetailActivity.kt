/*
 * Shows device facts once in initData: the manufacturer from SJDeviceUtils, the model and Android
 * release from Build, and the display size from the resources' display metrics.
 */
package com.rs.systembattery.bulter.ui.home

import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.SJDeviceUtils

/**
 * 手机详情: manufacturer, model, Android version and screen size in pixels.
 */
class XTPhoneDetailActivity : XTBaseActivity() {

    override fun setLayoutId(): Int = R.layout.zh_activity_phone_detail

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initData() {
        val metrics = resources.displayMetrics
        findViewById<TextView>(R.id.tv_manufacturer).text = "手机厂商：" + SJDeviceUtils.getManufacturer()
        findViewById<TextView>(R.id.tv_model).text = "手机型号：" + Build.MODEL
        findViewById<TextView>(R.id.tv_android_version).text = "Android 版本：" + Build.VERSION.RELEASE
        // Width and height are raw pixels, not dp, in the order the display metrics give them for
        // the current orientation.
        findViewById<TextView>(R.id.tv_screen).text = "屏幕尺寸：${metrics.widthPixels} x ${metrics.heightPixels} 像素"
    }
}
