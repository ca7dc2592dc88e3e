/*
 * Wraps a private SharedPreferences file of the application context, opened by name. Each
 * getInstance call builds a new wrapper over that file, and the no-argument form uses the same
 * fixed file name every time.
 */
package com.rs.systembattery.bulter.util

import android.content.Context
import android.content.SharedPreferences
import com.rs.systembattery.bulter.app.XTMyApplication

/**
 * SharedPreferences by file name; getInstance() is the default file.
 */
class SJSPUtils private constructor(name: String) {

    private val sp: SharedPreferences = XTMyApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun put(key: String, value: Boolean) {
        // apply() updates the in-memory copy at once and writes to disk later, so a following
        // getBoolean already sees the value.
        sp.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    /**
     * A missing key reads as the empty string, never null.
     */
    fun getString(key: String): String = sp.getString(key, "") ?: ""

    companion object {
        fun getInstance(): SJSPUtils = getInstance("sp_utils")

        fun getInstance(name: String): SJSPUtils = SJSPUtils(name)
    }
}
