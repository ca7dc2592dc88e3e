package com.rs.systembattery.bulter.util

object SJAppSizeUtils {

    /**
     * True when the dotted version newVersion is above old, compared number by number
     * ("1.2.10" is above "1.2.9"; a missing part counts as 0).
     */
    fun isUpdata(old: String, newVersion: String): Boolean {
        val a = old.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = newVersion.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return y > x
        }
        return false
    }
}
