/*
 * Persists whether the user accepted the agreement, as a boolean in the "app_config" preferences.
 * Reads return false until setAgreementStatus has stored a value.
 */
package com.rs.systembattery.bulter.config

import com.rs.systembattery.bulter.util.SJSPUtils

object AgreementStatus {

    fun setAgreementStatus(status: Boolean) {
        SJSPUtils.getInstance("app_config").put("agreement_status", status)
    }

    fun getAgreementStatus(): Boolean {
        return SJSPUtils.getInstance("app_config").getBoolean("agreement_status", false)
    }

}
