/*
 * Returns the device maker's name as the platform build info reports it.
 */
package com.rs.systembattery.bulter.util

import android.os.Build

object SJDeviceUtils {

    fun getManufacturer(): String = Build.MANUFACTURER
}
