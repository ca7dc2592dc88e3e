/*
 * Carries one flag: whether the battery is connected or not.
 */
package com.rs.systembattery.bulter.bean

class XTBatteryConnectEvent(val isConnected: Boolean)
