/*
 * Lists the ringtones of one column in pages of 20, plays a preview of any row and can set the
 * chosen ringtone as the system default. The column id comes from the intent's "subid" extra. When
 * that extra is empty, getData asks the server for the sub-columns, picks one that matches the
 * page title and then pages through it with getDataList. Setting a ringtone is a chain of steps:
 * storage permission, then download, then the WRITE_SETTINGS check, then XTRingSetUtil. All of
 * these steps read the item saved in mAudioBean. The list, the adapter's playing flags, mPosition
 * and the single MediaPlayer are shared by the click handlers, the player callbacks and the
 * lifecycle methods.
 */
package com.rs.systembattery.bulter.ui.ring

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.apix.XTApiService
import com.rs.systembattery.bulter.apix.VIDEO_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.download.DownloadEntity
import com.rs.systembattery.bulter.download.DownloadHelper
import com.rs.systembattery.bulter.download.DownloadListener
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.LogUtils
import com.rs.systembattery.bulter.util.ObjectUtils
import com.rs.systembattery.bulter.util.SJMmkvUtil
import com.rs.systembattery.bulter.util.SJRxUtils
import com.rs.systembattery.bulter.util.SJStatusBarUtil
import com.rs.systembattery.bulter.util.ThreadUtils
import com.rs.systembattery.bulter.util.isInternetAvailable
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeoutException
import retrofit2.HttpException

/**
 * Implements MediaPlayer.OnCompletionListener so that the player can clear the playing flag of the
 * previewed row when its audio ends.
 */
class XTClassifyRingActivity : XTBaseActivity(), MediaPlayer.OnCompletionListener {
    var ringListAdapter: XTColumnListAdapter? = null
    /**
     * Holds every loaded page. It is replaced by the response list on page 0 and appended to on
     * later pages. Its playing flags drive the adapter's play state.
     */
    var columnList: MutableList<XTColumnListBean.Data> = ArrayList()
    /**
     * The column id sent as "id" by getDataList. When it is empty, the code first resolves it
     * through getData.
     */
    var subId: String? = null
    private var name: String? = ""
    private var isPreparing: Boolean = false
    /**
     * The adapter position of the last tapped row, or -1 before any tap. The click toggle and
     * onCompletion both read it.
     */
    var mPosition: Int = -1
    /**
     * The sub-columns from the last lookup, after the carousel entry is filtered out.
     */
    private var cloumnSub: List<XTColumnSutBean.Data.Col>? = null
    /**
     * The page index sent as "px". Refresh resets it to 0 and each load-more adds 1.
     */
    var from: Int =0
    /**
     * The item whose set button was pressed last. The download, the ringtone setting and the
     * success dialog all read it, across async callbacks and across the round trip to the settings
     * screen.
     */
    var mAudioBean: XTColumnListBean.Data? = null
    /**
     * Tags the WRITE_SETTINGS request so that onActivityResult can tell its result apart.
     */
    private val REQUEST_CODE_GENERAL_SET_RING = 10001
    /**
     * One player is reused for every preview. It is created in initView and released in onDestroy.
     */
    private var mMideaPlayer: MediaPlayer? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_classify_video
    }

    override fun initView(savedInstanceState: Bundle?) {
        SJStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_classify_top))
        SJStatusBarUtil.darkMode(this, true)
        var intent = getIntent()
        subId = intent.getStringExtra("subid")
        name = intent.getStringExtra("name")
        findViewById<TextView>(R.id.tv_title).setText(name)
        mMideaPlayer = MediaPlayer()
        findViewById<RecyclerView>(R.id.rcv_video).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        ringListAdapter = XTColumnListAdapter()
        findViewById<RecyclerView>(R.id.rcv_video).adapter = ringListAdapter
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        SJRxUtils.doubleClick(findViewById<TextView>(R.id.tv_try_again), object : SJRxUtils.OnEvent {
            override fun onEventClick() {
                toGetData(true)
            }

        })


        // Both gestures run the same lookup-or-load choice. They differ only in the value of from,
        // which picks between a list reset and an append.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                from = 0
                if (ObjectUtils.isEmpty(subId)) {
                    toGetData()
                } else {
                    toRefreshGetData()
                }

            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                from=from+1
                if (ObjectUtils.isEmpty(subId)) {
                    toGetData()
                } else {
                    toRefreshGetData()
                }
            }

        })

    }

    /**
     * Loads the current page of subId when a network is available and shows the list. Otherwise it
     * swaps in the no-network view without any toast.
     */
    private fun toRefreshGetData() {
        if (isInternetAvailable()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE
            getDataList()
        } else {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_download).visibility =View.GONE
        }
    }

    override fun initData() {
        toGetData()



    }

    /**
     * isClick is true only from the retry button, so only a manual retry shows the offline toast.
     * The page load itself happens in getData when there is no subId and in toRefreshGetData
     * otherwise, and that path checks the network a second time.
     */
    private fun toGetData(isClick: Boolean? = false) {
        if (isInternetAvailable()) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE
            if (TextUtils.isEmpty(subId)) {
                getData()
            } else {
                toRefreshGetData()
            }
        } else {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_download).visibility =View.GONE
            if (isClick!!) {
                Toast.makeText(this, "请检查网络是否连接!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * columnSubJob holds the column lookup and columnListJob holds the list fetch. Both are kept so
     * that onDestroy can cancel them.
     */
    private var columnSubJob: Job? = null
    private var columnListJob: Job? = null
    /**
     * Looks up the sub-columns on the main-thread scope. The request uses a fixed id, page 0 and a
     * page size of 20. When a match is found, it continues into the list load.
     */
    private fun getData() {
        columnSubJob=CoroutineScope(Dispatchers.Main).launch {
            try {
                var map = HashMap<String, Any>();
                map["a"] = "YOUR_APP_KEY"
                map["id"] = "324821"
                map["px"] =0
                map["ps"] = 20
                // Each request sends a new 32-character hex token: the 36-character UUID string
                // with its four hyphens removed.
                map["tc"] = UUID.randomUUID().toString().replace("-", "")
                var service: XTApiService = XTRetrofitClient(VIDEO_URL).service
                var bean = service.getColumnSub(map)
                bean.data?.cols?.let {
                    // Drops any column whose name equals the first string. Every other column
                    // stays, in server order.
                    var columns = it.filter { it.name.equals("轮播图") == false }
                    cloumnSub = columns
                    // Pick the sub-column that belongs to the page title
                    for (column in cloumnSub!!) {


                        // A column is taken only when both the page title and the column id equal
                        // one of the three fixed pairs. If the lookup is run twice, a later match
                        // overwrites an earlier one. If no pair matches, subId keeps its previous
                        // value.
                        if (name.equals("每日铃声") && column.id.equals("310301")) {
                            subId = column.id
                        } else if (name.equals("铃声榜") && column.id.equals("315497")) {
                            subId = column.id
                        } else if (name.equals("闹铃榜") && column.id.equals("317137")) {
                            subId = column.id
                        }
                    }
                    // Runs only when the response carries a column list. If data or cols is null,
                    // nothing else happens in this call.
                    toRefreshGetData()
                }
            } catch (e: Exception) {
                // Timeouts, network and TLS failures and server errors switch to the no-network view.
                // Any other error leaves the screen as it is.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                if (e is TimeoutException||e is IOException||e is HttpException) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_download).visibility =View.GONE

                }

            }
        }

    }

    /**
     * Fetches page from of subId, 20 rows per page, then closes the indicator that matches the
     * gesture. A null subId makes subId!! throw inside the try, so the failure ends in the
     * no-network view.
     */
    private fun getDataList() {
        columnListJob= CoroutineScope(Dispatchers.Main).launch {
            try {
                var map = HashMap<String, Any>()
                map["a"] = "YOUR_APP_KEY"
                map["id"] = subId!!
                map["px"] = from
                map["ps"] = 20
                map["tc"] = UUID.randomUUID().toString().replace("-", "")
                var service: XTApiService = XTRetrofitClient(VIDEO_URL).service
                var bean = service.getColumnList(map)
                // A from of 0 means a first load or a pull-to-refresh, so the refresh indicator is
                // closed. Any higher value closes the load-more indicator.
                if (from  == 0) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                } else {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }
                bean.data?.let {
                    // A short page marks the end of the list. For example, 13 rows turn load-more
                    // off. A full page of 20 leaves it on, and if the next call returns 0 rows,
                    // load-more is turned off then.
                    if (it.size < 20) {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(false)
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(true)

                    }
                    // On page 0, columnList becomes the response list itself, and later pages add
                    // their rows into that same list.
                    if (from  == 0) {
                        columnList = it
                        ringListAdapter?.setNewInstance(columnList)
                    } else {
                        columnList.addAll(it)
                        if (ringListAdapter != null) {
                            ringListAdapter!!.setList(columnList)

                        }
                    }

                    // The click handlers are set again after every successful page. Tapping the
                    // row that is playing pauses it and clears all flags. Any other tap, including
                    // the same row while it is paused or preparing, starts that row's URL and
                    // flags every row with the same id. For example, tapping row 5 while row 3
                    // plays switches the preview to row 5.
                    ringListAdapter!!.setOnItemClickListener { _, _, position ->
                        if (isPlaying() && mPosition == position) {
                            pause()
                            for (data in columnList) {
                                data.playing = false
                            }
                            ringListAdapter?.notifyDataSetChanged()
                        } else {
                            play(columnList[position].audiourl)
                            for (data in columnList) {
                                data.playing = data.id.equals(columnList[position].id)
                            }
                            ringListAdapter?.notifyDataSetChanged()
                        }
                        // Set in both branches, so onCompletion always clears the row that was
                        // tapped last.
                        mPosition = position
                    }
                    // The adapter's set button saves the item first, because every later step of
                    // the setting chain reads mAudioBean.
                    ringListAdapter!!.setSetListener(object : XTColumnListAdapter.Linstener {
                        override fun onClick(bean: XTColumnListBean.Data) {
                            mAudioBean = bean;
                            checkAndRequestPermission()
                        }

                    })
                }


            } catch (e: Exception) {
                // Unlike getData, this catch shows the no-network view for any exception,
                // including a null subId.
                if (from == 0) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                } else {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }
                findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_no_network).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE

            }
        }


    }


    /**
     * The Disposable returned by subscribe is not kept, and the annotation silences lint about
     * that.
     */
    @SuppressLint("CheckResult")
    fun checkAndRequestPermission() {
        // requestEachCombined emits one Permission for both names, granted only when both are.
        RxPermissions(this).requestEachCombined(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
            .subscribe { permission: Permission ->
                if (permission.granted) {
                    // Once both storage permissions are granted, the download of the saved item
                    // starts.
                    downloadVideo()
                } else {
                    XTPermissionWarningDialog(this).show()
                }
            }

    }

    /**
     * Downloads the saved item's audio URL through DownloadHelper. View updates are posted with
     * ThreadUtils.runOnUiThread so that they run on the UI thread whatever thread reports the
     * event. The download panel is shown on start and hidden on pause, cancel, completion and
     * error.
     */
    private fun downloadVideo() {
        DownloadHelper.download(mAudioBean?.audiourl, object : DownloadListener {
            // The file is already on disk, so the code skips the panel and goes straight to the
            // WRITE_SETTINGS step. Unlike onCompleted, this call is not posted to the UI thread.
            override fun onAlreadyDownload() {
                LogUtils.d("download onAlreadyDownload")
                toRing()
            }

            override fun onPrepare(downloadTask: DownloadEntity?) {
                LogUtils.d("download onPrepare")


            }

            override fun onStart(downloadTask: DownloadEntity?) {
                LogUtils.d("download onStart")
                ThreadUtils.runOnUiThread(Runnable {
                    findViewById<LinearLayout>(R.id.ll_download).visibility = View.VISIBLE
                })

            }

            override fun onDownloading(downloadTask: DownloadEntity?) {
                LogUtils.d("download onDownloading")
                ThreadUtils.runOnUiThread(Runnable {
                    // The progress is truncated, so 42.7 shows as "42%". If the task or its
                    // progress is null, the text becomes "null%".
                    findViewById<TextView>(R.id.tv_load_percent).text = downloadTask?.progress?.toInt().toString() + "%"
                })

            }

            override fun onPause(downloadTask: DownloadEntity?) {
                LogUtils.d("download onPause")
                ThreadUtils.runOnUiThread(Runnable {
                    findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE
                })

            }

            override fun onCancel(downloadTask: DownloadEntity?) {
                LogUtils.d("download onCancel")
                ThreadUtils.runOnUiThread(Runnable {
                    findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE
                })
            }

            override fun onCompleted(downloadTask: DownloadEntity?) {
                LogUtils.d("download onCompleted")
                ThreadUtils.runOnUiThread(Runnable {
                    findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE
                    toRing()
                })
            }

            // The toast appears only when the device is offline. Any other error code just hides
            // the panel.
            override fun onError(downloadTask: DownloadEntity?, code: Int) {
                LogUtils.d("download onError")
                ThreadUtils.runOnUiThread(Runnable {
                    if (!isInternetAvailable()) {
                        Toast.makeText(this@XTClassifyRingActivity, "网络连接异常！", Toast.LENGTH_LONG).show()
                    }
                    findViewById<LinearLayout>(R.id.ll_download).visibility = View.GONE
                })
            }

        })
    }

    fun toRing() {
        toRequestRing()
    }

    private fun toRequestRing() {

        // Setting the system ringtone needs the WRITE_SETTINGS special access from API 23. It can
        // only be granted on the system settings screen. Below API 23 the install grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                toSetRing()
            } else {
                // Opens the system page for this package only. The outcome comes back through
                // onActivityResult.
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.packageName));
                startActivityForResult(intent, REQUEST_CODE_GENERAL_SET_RING);
            }
        } else {
            toSetRing()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored, and the grant is read again with canWrite. A refusal leads to the
        // failure dialog.
        if (requestCode == REQUEST_CODE_GENERAL_SET_RING) {
            if (Settings.System.canWrite(this)) {
                toSetRing()
            } else {
                toShowPermissionFail()
            }

        }
    }

    /**
     * Hands the saved item's URL, title and singer to XTRingSetUtil. Only success is reported
     * back, and it opens the confirmation dialog.
     */
    private fun toSetRing() {
        XTRingSetUtil.setDefaultRing(
            this,
            mAudioBean?.audiourl,
            mAudioBean?.title,
            mAudioBean?.singer,
            object : XTRingSetUtil.Listener {
                override fun onSuccess() {
                    toSetSuccessDialog()
                }
            })
    }

    private fun toSetSuccessDialog() {
        var dialog = XTSetTingShowDialog(this);
        dialog.setSureListener(object : XTSetTingShowDialog.Linstener {
            override fun onClick() {
                // When the user confirms, the local file path for the saved URL is stored under
                // "CallShowRing".
                SJMmkvUtil.set("CallShowRing",DownloadHelper.getRingFilePath(mAudioBean?.audiourl))
            }

        })
        dialog.show()
    }

    private fun toShowPermissionFail() {
        // The same dialog class is built with the extra argument 1. Its confirm listener is empty,
        // so confirming adds no action of its own.
        var dialog = XTSetTingShowDialog(this, 1);
        dialog.setSureListener(object : XTSetTingShowDialog.Linstener {
            override fun onClick() {

            }
        })
        dialog.show()
    }

    /**
     * The player is paused before it is released. After release it is set to null, so isPlaying
     * and isPreparing return false from then on. Both jobs are cancelled because their
     * CoroutineScope is not tied to the activity's lifecycle.
     */
    override fun onDestroy() {
        if (isPlaying()) {
            pause()
        }
        mMideaPlayer?.release()
        mMideaPlayer = null
        columnSubJob?.cancel()
        columnListJob?.cancel()
        super.onDestroy()

    }

    /**
     * Leaving the screen stops any preview. Calling onCompletion directly clears the row's playing
     * flag, just as if the audio had ended.
     */
    override fun onPause() {
        super.onPause()
        if (isPlaying()) {
            pause()
            onCompletion(mMideaPlayer)
        }
    }

    /**
     * The player starts only once preparation finishes, and the flag is cleared at that moment so
     * that pause works again.
     */
    private val mPreparedListener = MediaPlayer.OnPreparedListener {
        isPreparing = false;
        mMideaPlayer?.start()
    }

    /**
     * Returns early while prepareAsync is still pending, because MediaPlayer does not allow pause
     * in the preparing state. It also returns early when nothing is playing.
     */
    fun pause() {
        if (isPreparing()) {
            return
        }
        if (!isPlaying()) {
            return
        }
        mMideaPlayer?.pause()

    }

    /**
     * Resets the player so that it can take a new source, then prepares the source asynchronously.
     * Playback begins in mPreparedListener. Only an IOException is caught here, and it is only
     * printed.
     */
    fun play(audioUrl: String?) {
        try {
            mMideaPlayer?.reset();
            mMideaPlayer?.setDataSource(audioUrl)
            mMideaPlayer?.prepareAsync();
            isPreparing = true;
            mMideaPlayer?.setOnPreparedListener(mPreparedListener)
            mMideaPlayer?.setOnCompletionListener(this)
        } catch (ioException: IOException) {
            ioException.printStackTrace();
        }
    }

    /**
     * Returns false once the player has been released and set to null in onDestroy.
     */
    fun isPlaying(): Boolean {
        return mMideaPlayer != null && mMideaPlayer!!.isPlaying;
    }

    /**
     * Reads the flag that play sets and mPreparedListener clears. It returns false once the player
     * is gone.
     */
    private fun isPreparing(): Boolean {
        return mMideaPlayer != null && isPreparing
    }

    /**
     * Clears the flag of the row at mPosition and redraws the list. The player calls this when a
     * preview ends, and onPause calls it directly.
     */
    override fun onCompletion(player: MediaPlayer?) {
        columnList[mPosition].playing = false
        ringListAdapter?.notifyDataSetChanged()
    }
}
