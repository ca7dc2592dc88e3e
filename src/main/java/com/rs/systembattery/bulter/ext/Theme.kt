/*
 * Reads the saved theme style id from default MMKV, falling back to AppTheme.
 */
package com.rs.systembattery.bulter.ext

import com.rs.systembattery.bulter.R
import com.tencent.mmkv.MMKV

fun getTheme() = MMKV.defaultMMKV().getInt("theme", R.style.AppTheme)
