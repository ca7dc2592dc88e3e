package com.rs.systembattery.bulter.util

object ObjectUtils {

    /** Null, an empty char sequence or an empty collection or map. */
    fun isEmpty(obj: Any?): Boolean = when (obj) {
        null -> true
        is CharSequence -> obj.isEmpty()
        is Collection<*> -> obj.isEmpty()
        is Map<*, *> -> obj.isEmpty()
        else -> false
    }
}
