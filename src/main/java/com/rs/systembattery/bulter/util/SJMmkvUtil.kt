/*
 * Stores and reads settings in the default MMKV instance, creating no store of its own. Booleans
 * and ints keep their type, and any other value is stored as its string form.
 */
package com.rs.systembattery.bulter.util

import com.tencent.mmkv.MMKV

/**
 * Key-value settings kept in the default MMKV store.
 */
object SJMmkvUtil {

    /**
     * Read a Boolean back with getBoolean and an Int with getInt. Read every other value with
     * getString: for example, a Long 5L comes back as "5".
     */
    fun set(key: String, value: Any?) {
        val kv = MMKV.defaultMMKV()
        when (value) {
            is Boolean -> kv.encode(key, value)
            is Int -> kv.encode(key, value)
            else -> kv.encode(key, value?.toString())
        }
    }

    fun getString(key: String): String? = MMKV.defaultMMKV().decodeString(key)

    fun getInt(key: String): Int = MMKV.defaultMMKV().decodeInt(key)

    fun getBoolean(key: String): Boolean = MMKV.defaultMMKV().decodeBool(key)
}
