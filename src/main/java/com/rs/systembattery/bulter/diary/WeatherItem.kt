/*
 * Holds one weather choice: icon resource id and label.
 */
package com.rs.systembattery.bulter.diary

class WeatherItem(val iconRes:Int=0, val name:String?="") {
}
