package com.rs.systembattery.bulter.bean

/**
 * configValue holds an XTUpdateInfoBean as JSON text; status 1 means it is in force.
 */
class XTUpdateBean(var configValue: String? = null, var status: Int = 0)
