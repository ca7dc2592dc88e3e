// Stand-in for Umeng analytics' MobclickAgent: an event is only logged, nothing is sent.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    @JvmStatic
    fun onEvent(context: Context?, eventId: String) {
        Log.d("MobclickAgent", "event $eventId")
    }
}
