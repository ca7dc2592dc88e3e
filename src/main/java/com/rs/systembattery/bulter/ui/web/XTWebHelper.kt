/*
 * Opens web pages in OtherH5Activity, either from a given url or, for agreements, by first
 * fetching the backend's agreement list and picking the entry whose name matches.
 */
package com.rs.systembattery.bulter.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.rs.systembattery.bulter.apix.NEW_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.util.SJToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object XTWebHelper {

    /**
     * Opens url in OtherH5Activity.
     */
    fun showWeb(context: Context, url: String, title: String) {
        val intent = Intent(context, OtherH5Activity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("title", title)
        // A context that is not an activity has no task to start into, so it needs the new-task
        // flag.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Opens the agreement page of this name (用户协议, 隐私政策) from the backend's configuration.
     */
    fun showAgreement(context: Context, name: String) {
        // A new scope on the main dispatcher that is not tied to any lifecycle, so closing the
        // screen does not cancel the request.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val page = XTRetrofitClient(NEW_URL).service.getAgreementConfig().apiData()?.firstOrNull { it.name == name }
                val url = page?.url
                // With no data, or no entry with exactly that name, it shows 暂无 plus the name. Any
                // exception shows a network message.
                if (url != null) showWeb(context, url, name) else SJToastUtils.showShort("暂无${name}")
            } catch (e: Exception) {
                SJToastUtils.showShort("请检查网络是否连接!")
            }
        }
    }

    interface WebLodCallBack
}
