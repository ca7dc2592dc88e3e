package com.rs.systembattery.bulter.bean

/**
 * One agreement page: its name (用户协议, 隐私政策) and address.
 */
class XTAgreementConfig(var name: String? = null, var url: String? = null)
