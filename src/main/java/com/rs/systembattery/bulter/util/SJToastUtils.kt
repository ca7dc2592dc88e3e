/*
 * Shows a short or long toast of the given text through the application context, so callers need
 * no activity at hand.
 */
package com.rs.systembattery.bulter.util

import android.widget.Toast
import com.rs.systembattery.bulter.app.XTMyApplication

object SJToastUtils {

    fun showShort(msg: String) {
        Toast.makeText(XTMyApplication.getContext(), msg, Toast.LENGTH_SHORT).show()
    }

    fun showLong(msg: String) {
        Toast.makeText(XTMyApplication.getContext(), msg, Toast.LENGTH_LONG).show()
    }
}
