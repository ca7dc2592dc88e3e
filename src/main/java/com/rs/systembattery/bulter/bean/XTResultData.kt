/*
 * A result that holds either data, which may be null, or an exception.
 */
package com.rs.systembattery.bulter.bean

sealed class XTResultData<out T : Any> {
    data class Success<out T : Any>(val data: T?) : XTResultData<T>()
    data class Error(val exception: Exception) : XTResultData<Nothing>()
}
