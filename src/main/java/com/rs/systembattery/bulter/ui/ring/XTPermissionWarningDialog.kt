package com.rs.systembattery.bulter.ui.ring

import android.app.Activity
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.dlog.XTBaseDialog

/**
 * Tells that the storage permission is needed to download the ring; its button closes it.
 */
class XTPermissionWarningDialog(activity: Activity) : XTBaseDialog(activity) {

    override fun getContentViewId(): Int = R.layout.dialog_permission_warning

    override fun init() {
        findViewById<TextView>(R.id.tv_warning_sure).setOnClickListener { dismiss() }
    }
}
