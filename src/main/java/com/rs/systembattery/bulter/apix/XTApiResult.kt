/*
 * Server reply envelope. apiData yields data only for code 200 and throws XTApiException
 * otherwise.
 */
package com.rs.systembattery.bulter.apix

data class XTApiResult<T>(val code: Int, val message: String, var data: T?){
    fun apiData(): T? {
        if (code != 200) {
            throw XTApiException(code, message)
        }
        return data
    }
}
