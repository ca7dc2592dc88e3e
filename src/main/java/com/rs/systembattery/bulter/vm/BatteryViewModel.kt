/*
 * Registers a receiver for the battery-changed broadcast with the application context when the
 * view model is created, and unregisters it in onCleared. Because that broadcast is sticky, the
 * current state arrives right after registration. Each delivery records the plugged state in the
 * charging history and then sets both LiveData fields on the main thread, where receivers run by
 * default.
 */
package com.rs.systembattery.bulter.vm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rs.systembattery.bulter.app.XTMyApplication
import com.rs.systembattery.bulter.bean.XTBatteryChangeEvent
import com.rs.systembattery.bulter.bean.XTBatteryConnectEvent
import com.rs.systembattery.bulter.util.SJChargingHistoryUtils
import com.rs.systembattery.bulter.util.batteryPercent

/**
 * Turns the system's battery broadcast into a level (percent) and a plugged-in state. The level is
 * posted first, so a plugged-in observer already sees it.
 */
class BatteryViewModel : ViewModel() {
    val batteryChangeEvent = MutableLiveData<XTBatteryChangeEvent>()
    val batteryConnectEvent = MutableLiveData<XTBatteryConnectEvent>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any non-zero plug source counts as plugged. A missing extra reads as 0, which means
            // unplugged.
            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            SJChargingHistoryUtils.record(plugged)
            batteryChangeEvent.value = XTBatteryChangeEvent(intent.batteryPercent())
            batteryConnectEvent.value = XTBatteryConnectEvent(plugged)
        }
    }

    init {
        // The registration lives on the application context rather than an activity, so it lasts
        // until onCleared unregisters it.
        XTMyApplication.getContext().registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onCleared() {
        XTMyApplication.getContext().unregisterReceiver(receiver)
    }
}
