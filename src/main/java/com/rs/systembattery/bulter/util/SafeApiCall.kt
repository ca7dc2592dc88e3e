package com.rs.systembattery.bulter.util

import com.rs.systembattery.bulter.bean.XTResultData
import java.io.IOException

/**
 * Runs the call; any exception becomes an Error result.
 */
suspend fun <T : Any> safeApiCall(call: suspend () -> XTResultData<T>): XTResultData<T> = try {
    call()
} catch (e: Exception) {
    XTResultData.Error(IOException(e.message ?: e.toString(), e))
}
