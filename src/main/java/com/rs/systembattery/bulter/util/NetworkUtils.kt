/*
 * Reports whether the application context's active network is connected, and gives false when
 * there is no active network.
 */
package com.rs.systembattery.bulter.util

import android.content.Context
import android.net.ConnectivityManager
import com.rs.systembattery.bulter.app.XTMyApplication

fun isInternetAvailable(): Boolean {
    val manager = XTMyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
