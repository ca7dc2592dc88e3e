/*
 * Lazily creates the XTApiService for the given hostType on first use, and gives the OkHttp
 * builder CookieJarHolder's cookie jar.
 */
package com.rs.systembattery.bulter.apix

import com.rs.systembattery.bulter.ext.CookieJarHolder
import okhttp3.OkHttpClient

class XTRetrofitClient(hostType: Int) : XTBaseRetrofitClient() {
  val service: XTApiService by lazy {
    getService(XTApiService::class.java, hostType)
  }

  override fun handleBuilder(builder: OkHttpClient.Builder) {
    builder.cookieJar(CookieJarHolder.getCookieJar())
  }
}
