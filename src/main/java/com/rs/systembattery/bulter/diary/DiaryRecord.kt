package com.rs.systembattery.bulter.diary

/**
 * One diary: its day as [year, month(1-12), day], the text and the chosen weather, mood and
 * background. id 0 means not stored yet; DiaryStore gives the next id when it stores it.
 */
class DiaryRecord(
    var id: Int = 0,
    var date: IntArray? = null,
    var content: String? = null,
    var weather: WeatherItem? = null,
    var feel: FeelItem? = null,
    var bgImage: BgImage? = null
)
