/*
 * The settings screen shows the app version, opens the user agreement and privacy pages, and sends
 * feedback. initView wires the clicks, and the submit button goes through SJRxUtils.doubleClick.
 * initData gets the Koin FeedbackViewModel and observes feedbackResult. submit checks the two
 * inputs and calls feedback, and the observer then clears the text or shows the error in a toast.
 */
package com.rs.systembattery.bulter.ui.mine

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.bean.XTResultData
import com.rs.systembattery.bulter.ext.isPhoneNumber
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.ui.web.XTWebHelper
import com.rs.systembattery.bulter.util.SJAppUtils
import com.rs.systembattery.bulter.util.SJRxUtils
import com.rs.systembattery.bulter.util.SJStatusBarUtil
import com.rs.systembattery.bulter.util.SJToastUtils
import com.rs.systembattery.bulter.vm.FeedbackViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 设置: the app version, the agreement pages and feedback.
 */
class XTMeActivity : XTBaseActivity() {

    /**
     * Assigned in initData, after initView has set the click handlers, so submit depends on it
     * being set before the first click arrives.
     */
    private lateinit var mViewModel: FeedbackViewModel

    override fun setLayoutId(): Int = R.layout.zh_activity_me

    override fun initView(savedInstanceState: Bundle?) {
        SJStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_me_top))
        SJStatusBarUtil.darkMode(this, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_version).text = "v${SJAppUtils.getAppVersionName()}"
        // The name passed is both the entry showAgreement looks up in the backend configuration
        // and the page title.
        findViewById<LinearLayout>(R.id.ll_user_agreement).setOnClickListener { XTWebHelper.showAgreement(this, "用户协议") }
        findViewById<LinearLayout>(R.id.ll_privacy).setOnClickListener { XTWebHelper.showAgreement(this, "隐私政策") }
        SJRxUtils.doubleClick(findViewById<TextView>(R.id.tv_submit), object : SJRxUtils.OnEvent {
            override fun onEventClick() {
                submit()
            }
        })
    }

    override fun initData() {
        mViewModel = getViewModel()
        mViewModel.feedbackResult.observe(this, Observer {
            // On success only the feedback text is cleared and the phone is kept. The server's
            // message is shown, or 反馈成功 when it is null.
            if (it is XTResultData.Success) {
                findViewById<EditText>(R.id.et_content).setText("")
                SJToastUtils.showShort(it.data ?: "反馈成功")
            } else if (it is XTResultData.Error) {
                SJToastUtils.showShort("提交失败：${it.exception.message}")
            }
        })
    }

    /**
     * The text must not be empty and the contact phone must be a mobile number.
     */
    private fun submit() {
        // Both inputs are trimmed, so text made only of spaces counts as empty.
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (content.isEmpty()) {
            SJToastUtils.showShort("请输入反馈内容")
            return
        }
        if (!phone.isPhoneNumber()) {
            SJToastUtils.showShort("请输入正确的手机号码")
            return
        }
        mViewModel.feedback(content, phone)
    }
}
