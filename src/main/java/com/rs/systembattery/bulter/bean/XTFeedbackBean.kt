/*
 * One feedback entry: its text and a phone number, both required.
 */
package com.rs.systembattery.bulter.bean

class XTFeedbackBean(val content: String, val phone: String)
