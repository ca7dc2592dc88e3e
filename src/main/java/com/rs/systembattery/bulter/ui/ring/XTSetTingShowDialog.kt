package com.rs.systembattery.bulter.ui.ring

import android.app.Activity
import android.widget.TextView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.dlog.XTBaseDialog

/**
 * The ringtone result: type 0 says it is set, type 1 that it could not be set because writing
 * system settings was not allowed. Its button runs the sure listener and closes it.
 */
class XTSetTingShowDialog(activity: Activity, private val type: Int = 0) : XTBaseDialog(activity) {

    private var mLinstener: Linstener? = null

    interface Linstener {
        fun onClick()
    }

    fun setSureListener(mLinstener: Linstener?) {
        this.mLinstener = mLinstener
    }

    override fun getContentViewId(): Int = R.layout.dialog_set_ting_show

    override fun init() {
        findViewById<TextView>(R.id.tv_set_ting_msg).text =
            if (type == 1) "未允许修改系统设置，无法设置铃声" else "铃声设置成功"
        findViewById<TextView>(R.id.tv_set_ting_sure).setOnClickListener {
            mLinstener?.onClick()
            dismiss()
        }
    }
}
