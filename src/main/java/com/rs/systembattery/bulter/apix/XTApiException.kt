/*
 * Thrown by XTApiResult.apiData for any non-200 reply, carrying the server's code and message.
 */
package com.rs.systembattery.bulter.apix

class XTApiException(var code: Int, override var message: String) : RuntimeException()
