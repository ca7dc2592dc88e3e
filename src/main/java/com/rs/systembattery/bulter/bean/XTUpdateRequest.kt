package com.rs.systembattery.bulter.bean

/**
 * The body of the update configuration request.
 */
class XTUpdateRequest
