/*
 * Reads this app's version name from the package manager, and gives an empty string when the
 * package has none.
 */
package com.rs.systembattery.bulter.util

import com.rs.systembattery.bulter.app.XTMyApplication

object SJAppUtils {

    fun getAppVersionName(): String {
        val context = XTMyApplication.getContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
