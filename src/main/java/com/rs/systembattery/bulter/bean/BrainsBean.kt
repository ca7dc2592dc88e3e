/*
 * One brain teaser: its content and answer, either may be null.
 */
package com.rs.systembattery.bulter.bean

class BrainsBean(var content: String? = null, var answer: String? = null)
