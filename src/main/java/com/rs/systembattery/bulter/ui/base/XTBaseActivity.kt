/*
 * Base for the app's activities: onCreate applies the app theme, sets the subclass's layout, then
 * calls initView and initData in that order.
 */
package com.rs.systembattery.bulter.ui.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class XTBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place when the views are created.
        setTheme(com.rs.systembattery.bulter.ext.getTheme())
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        initView(savedInstanceState)
        initData()
    }

    abstract fun setLayoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()
}
