/*
 * Builds Retrofit services on a fresh OkHttp client for each getService call. The interceptors run
 * in this order: first the common-parameter interceptor, fed by getCommonHedParams, then basic
 * logging, then a body-buffering interceptor. Connect and read timeouts are 5 seconds. Subclasses
 * adjust the builder through handleBuilder before build. The base URL comes from getHost(urlKey),
 * which fixes which endpoints the returned service can reach.
 */
package com.rs.systembattery.bulter.apix

import com.rs.systembattery.bulter.util.SJAppUtils
import com.rs.systembattery.bulter.util.SJDeviceUtils
import com.rs.systembattery.bulter.util.SJMmkvUtil

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class XTBaseRetrofitClient {

    companion object {
        private const val TIME_OUT = 5   //超时时间
    }

    /**
     * 公共请求参数
     */
    protected open fun getCommonHedParams(): Map<String, Any> {
        val params: MutableMap<String, Any> = HashMap()
        val brand = SJDeviceUtils.getManufacturer()
        val miniBrand = brand.toLowerCase()
        // The map is built when the client is built, so this timestamp is fixed for every request
        // that client sends.
        val reqtime = System.currentTimeMillis()
        // Dots are stripped and the rest is parsed, e.g. "1.2.3" gives 123. Both "1.10" and "11.0"
        // give 110. A name with any non-digit part throws NumberFormatException and stops the
        // client from being built.
        val versionCode = SJAppUtils.getAppVersionName().replace(".", "").toInt()
        val imei = ""
        val channel = SJMmkvUtil.getString("dst_chl") ?: ""

        params["brand"] = miniBrand
        params["reqtime"] = reqtime
        params["reqAppSource"] = "xtdcgl"
        params["appver"] = versionCode
        params["reqimei"] = imei
        params["channel"] = channel

        return params
    }

    //构造okhttp
    private val client: OkHttpClient
        get() {
            val builder = OkHttpClient.Builder()
            val httpLoggingInterceptor = HttpLoggingInterceptor()
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
            builder.addInterceptor(XTHttpCommonInterceptor(getCommonHedParams()))
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(mLoggingInterceptor)

                .connectTimeout(TIME_OUT.toLong(), TimeUnit.SECONDS)
                .readTimeout(TIME_OUT.toLong(), TimeUnit.SECONDS)
            //构造者模式，外部可修改
            handleBuilder(builder)
            return builder.build()
        }

    fun <S> getService(serviceClass: Class<S>,urlKey:Int): S {
        //构造retrofit
        return Retrofit.Builder()
            .client(
                client
            )
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(getHost(urlKey))
            .build()
            .create(serviceClass)
    }

    protected abstract fun handleBuilder(builder: OkHttpClient.Builder)

    private val mLoggingInterceptor: Interceptor =
        Interceptor { chain ->
            val request: Request = chain.request()
            //这个chain里面包含了request和response，所以你要什么都可以从这里拿
            val t1 = System.nanoTime() //请求发起的时间
            val response: Response = chain.proceed(request)
            val t2 = System.nanoTime() //收到响应的时间
            //这里不能直接使用response.body().string()的方式输出日志
            //因为response.body().string()之后，response中的流会被关闭，程序会报错，我们需要创建出一

            //个新的response给应用层处理
            val responseBody: ResponseBody? = response.body

            val contentType: MediaType? = responseBody?.contentType()
            // string() reads the whole body into memory and consumes the original. The copy keeps
            // the same content type, and a null body stays null.
            val bufferedBody = responseBody?.string()?.toResponseBody(contentType)
            response.newBuilder().body(bufferedBody).build()
        }
}
