/*
 * Small Kotlin helpers: a click listener that passes the view as its own type, a phone-number
 * check, and a get/set pair that stores a diary id under one SJMmkvUtil key.
 */
package com.rs.systembattery.bulter.ext

import android.view.View
import com.rs.systembattery.bulter.util.SJMmkvUtil
import java.util.regex.Pattern

inline fun <T : View> T.setOnClick(crossinline block: (T) -> Unit) {
    setOnClickListener {
        block(it as T)
    }
}

// 正则表达手机号码
fun String?.isPhoneNumber(): Boolean = try {
    val pattern = Pattern.compile("^1[3-9]\\d{9}$")
    // A null receiver makes matcher throw, and the catch turns that into false.
    val matcher = pattern.matcher(this)
    matcher.matches()
} catch (e: Exception) {
    false
}

fun setDiaryId(id: Int) {
    SJMmkvUtil.set("diary_id", id)
}

fun getDiaryId(): Int {
    return SJMmkvUtil.getInt("diary_id")
}
