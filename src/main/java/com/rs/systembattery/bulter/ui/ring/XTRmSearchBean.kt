/*
 * Holds a search response: a list of strings plus status codes and descriptions.
 */
package com.rs.systembattery.bulter.ui.ring

class XTRmSearchBean(
    var data: List<String>? = null,
    var desc: String? = null,
    var retcode: String? = null,
    var retdesc: String? = null
)
