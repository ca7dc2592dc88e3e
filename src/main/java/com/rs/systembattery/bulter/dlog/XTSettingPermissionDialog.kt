package com.rs.systembattery.bulter.dlog

import android.content.Context
import android.widget.TextView
import com.rs.systembattery.bulter.R

/**
 * Explains that the battery optimisation needs permission to modify system settings; agree and
 * refuse go to the listener, and both close the dialog.
 */
class XTSettingPermissionDialog(context: Context) : XTBaseDialog(context) {

    private var onClickListen: OnClickListen? = null

    fun setOnClickListen(onClickListen: OnClickListen) {
        this.onClickListen = onClickListen
    }

    override fun getContentViewId(): Int = R.layout.zh_dialog_setting_permission

    override fun init() {
        findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            dismiss()
            onClickListen?.onClickAgree()
        }
        findViewById<TextView>(R.id.tv_refuse).setOnClickListener {
            dismiss()
            onClickListen?.onClickRefuse()
        }
    }

    interface OnClickListen {
        fun onClickAgree()
        fun onClickRefuse()
    }
}
