package com.rs.systembattery.bulter.dlog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.rs.systembattery.bulter.R

/**
 * Tells of a newer version: "update" opens downloadUrl in the browser, "later" closes it. A
 * must-update dialog has no "later" and can't be dismissed.
 */
class XTNewVersionDialog(
    private val activity: Activity,
    private val versionId: String?,
    private val versionBody: String?,
    private val downloadUrl: String?,
    private val mustUpdate: Boolean
) : XTBaseDialog(activity) {

    override fun getContentViewId(): Int = R.layout.zh_dialog_new_version

    override fun init() {
        setCancelable(!mustUpdate)
        findViewById<TextView>(R.id.tv_version).text = "发现新版本 V$versionId"
        findViewById<TextView>(R.id.tv_version_body).text = versionBody
        findViewById<TextView>(R.id.tv_update).setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
        }
        val later = findViewById<TextView>(R.id.tv_later)
        later.visibility = if (mustUpdate) View.GONE else View.VISIBLE
        later.setOnClickListener { dismiss() }
    }
}
