/*
 * An update's version id, description text, download URL and must-update flag.
 */
package com.rs.systembattery.bulter.bean

class XTUpdateInfoBean(
    var versionId: String? = null,
    var versionBody: String? = null,
    var downloadUrl: String? = null,
    var mustUpdate: Boolean = false
)
