package com.rs.systembattery.bulter.diary

/**
 * A diary background: a drawable id, picked in BgPickDialog and stored in DiaryRecord.
 */
class BgImage(val iconRes: Int)
