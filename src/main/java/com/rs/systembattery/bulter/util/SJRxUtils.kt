package com.rs.systembattery.bulter.util

import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit

object SJRxUtils {

    /**
     * Runs the event on a click, ignoring further clicks on the same view within one second.
     */
    fun doubleClick(view: View, event: OnEvent) {
        RxView.clicks(view).throttleFirst(1, TimeUnit.SECONDS).subscribe { event.onEventClick() }
    }

    interface OnEvent {
        fun onEventClick()
    }
}
