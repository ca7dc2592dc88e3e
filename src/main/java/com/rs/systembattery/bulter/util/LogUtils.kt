/*
 * Writes error and debug messages to the Android log under one shared tag.
 */
package com.rs.systembattery.bulter.util

import android.util.Log

object LogUtils {
    private const val TAG = "bulter"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
