/*
 * Adds common headers built from headMap to every outgoing request, then reads the whole response
 * body as text and returns a copy of the response with that text in a new body. The body has to be
 * rebuilt because string() consumes its one-shot stream; a missing body becomes an empty one with
 * no content type.
 */
package com.rs.systembattery.bulter.apix

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONException
import org.json.JSONObject

class XTHttpCommonInterceptor(private val headMap: Map<String, Any>) : Interceptor {

    companion object {
        private const val TAG = "okhttp"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // 构建通用请求头
        val requestBuilder = XTRequestHederHelper.getCommonHeders(originalRequest, headMap)
        val request = requestBuilder.build()

        // 执行请求并获取响应
        val response = chain.proceed(request)

        // 读取响应体内容
        val responseBodyString = response.body?.string()
        if (responseBodyString != null) {
            try {
                // The parsed object is discarded, so this check only prints a stack trace for
                // non-JSON bodies and never changes what is returned.
                JSONObject(responseBodyString) // 如果无异常，则为 JSONObject
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // 重新构建响应体
        return response.newBuilder()
            .body((responseBodyString ?: "").toResponseBody(null))
            .build()
    }
}
