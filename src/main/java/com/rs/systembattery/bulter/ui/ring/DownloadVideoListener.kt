/*
 * Drives the ring fragment's download panel from download lifecycle callbacks. Start shows the
 * panel, progress writes a percent label, and pause, cancel, error and completion hide it.
 * Completion and an already-downloaded file both end in the fragment's toRing. Each UI change is
 * posted through ThreadUtils.runOnUiThread and looks up its view through requireView at run time,
 * so the fragment must still have its view when the posted block executes.
 */
package com.rs.systembattery.bulter.ui.ring

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.download.DownloadEntity
import com.rs.systembattery.bulter.download.DownloadListener
import com.rs.systembattery.bulter.util.LogUtils
import com.rs.systembattery.bulter.util.ThreadUtils
import com.rs.systembattery.bulter.util.isInternetAvailable

class DownloadVideoListener(private val fragment: XTRingFragment) : DownloadListener {
    override fun onAlreadyDownload() {
        LogUtils.d("download onAlreadyDownload")
        // Unlike onCompleted, this calls toRing on the callback's own thread, without posting to
        // the UI thread.
        fragment.toRing()
    }

    override fun onPrepare(task: DownloadEntity?) {
        LogUtils.d("download onPrepare")
    }

    override fun onStart(task: DownloadEntity?) {
        LogUtils.d("download onStart")
        ThreadUtils.runOnUiThread {
            val llDownload = fragment.requireView().findViewById<LinearLayout>(R.id.ll_download)
            llDownload.visibility = View.VISIBLE
        }
    }

    override fun onDownloading(task: DownloadEntity?) {
        LogUtils.d("download onDownloading")
        ThreadUtils.runOnUiThread {
            val tvLoadPercent = fragment.requireView().findViewById<TextView>(R.id.tv_load_percent)
            // The float progress is truncated by toInt, so 42.7 shows as "42%". A null task or
            // progress prints "null%".
            tvLoadPercent.text = "${task?.progress?.toInt()}%"
        }
    }

    override fun onPause(task: DownloadEntity?) {
        LogUtils.d("download onPause")
        ThreadUtils.runOnUiThread {
            val llDownload = fragment.requireView().findViewById<LinearLayout>(R.id.ll_download)
            llDownload.visibility = View.GONE
        }
    }

    override fun onCancel(task: DownloadEntity?) {
        LogUtils.d("download onCancel")
        ThreadUtils.runOnUiThread {
            val llDownload = fragment.requireView().findViewById<LinearLayout>(R.id.ll_download)
            llDownload.visibility = View.GONE
        }
    }

    override fun onCompleted(task: DownloadEntity?) {
        LogUtils.d("download onCompleted")
        ThreadUtils.runOnUiThread {
            val llDownload = fragment.requireView().findViewById<LinearLayout>(R.id.ll_download)
            llDownload.visibility = View.GONE
            // The panel is hidden first, and then the fragment moves on to the ring step in the
            // same UI-thread block.
            fragment.toRing()
        }
    }

    override fun onError(task: DownloadEntity?, errorCode: Int) {
        LogUtils.d("download onError")
        ThreadUtils.runOnUiThread {
            // The toast appears only when no connection is found. The panel below is hidden on
            // every error.
            if (!isInternetAvailable()){
                Toast.makeText(
                    fragment.activity!!,
                    "网络连接异常！",
                    Toast.LENGTH_LONG
                ).show()
            }
            val llDownload = fragment.requireView().findViewById<LinearLayout>(R.id.ll_download)
            llDownload.visibility = View.GONE
        }
    }
}
