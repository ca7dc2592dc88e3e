package com.rs.systembattery.bulter.apix

import okhttp3.Request

object XTRequestHederHelper {

    /**
     * The request's builder with each common param set as a header.
     */
    fun getCommonHeders(request: Request, headMap: Map<String, Any>): Request.Builder {
        val builder = request.newBuilder()
        for ((key, value) in headMap) {
            builder.header(key, value.toString())
        }
        return builder
    }
}
