/*
 * Builds the consent actions in init(): setCancelable(false) leaves only the two buttons to close
 * the dialog, the two links open the named agreement pages through XTWebHelper, and the host
 * activity both opens those pages and is the one finished on refusal.
 */
package com.rs.systembattery.bulter.dlog

import android.app.Activity
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.config.AgreementStatus
import com.rs.systembattery.bulter.ui.web.XTWebHelper

/**
 * Asks for the user's consent on the first start: agreeing stores it, refusing closes the app.
 */
class XTAgreementDialog(private val activity: Activity) : XTBaseDialog(activity) {

    override fun getContentViewId(): Int = R.layout.dialog_agreement

    override fun init() {
        setCancelable(false)
        findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener { XTWebHelper.showAgreement(activity, "用户协议") }
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener { XTWebHelper.showAgreement(activity, "隐私政策") }
        findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            AgreementStatus.setAgreementStatus(true)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_refuse).setOnClickListener {
            dismiss()
            activity.finish()
        }
    }
}
