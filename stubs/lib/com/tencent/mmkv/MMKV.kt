// Stand-in for Tencent's MMKV key-value store (its Android native library cannot load on this JVM):
// the members the app calls, kept in SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeInt(key: String): Int = prefs.getInt(key, 0)

    fun decodeBool(key: String): Boolean = prefs.getBoolean(key, false)

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            // Only keeps the application context; MMKV's own initialize also loads its native
            // library.
            this.context = context.applicationContext
            return context.filesDir.path + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = checkNotNull(context) { "MMKV.initialize was not called" }
            return MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
