/*
 * Holds one feeling choice: icon resource id and label.
 */
package com.rs.systembattery.bulter.diary

class FeelItem(val iconRes:Int=0, val name:String?="") {
}
