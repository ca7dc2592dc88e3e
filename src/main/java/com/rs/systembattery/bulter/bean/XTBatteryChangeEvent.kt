/*
 * Carries one battery level, given as a percent.
 */
package com.rs.systembattery.bulter.bean

class XTBatteryChangeEvent(val percent: Int)
