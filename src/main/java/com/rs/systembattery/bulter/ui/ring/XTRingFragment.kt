/*
 * Runs a ringtone screen with three modes sharing one set of containers: browsing columns in yc1,
 * a search view in yc2 with yc3, and search results in yc2 with refreshLayout2, while
 * ll_no_network replaces them all when offline or after a network error. Each to… method checks
 * connectivity, sets visibility for its mode and launches a main-dispatcher coroutine whose Job
 * onDestroyView cancels. The status field lets the retry button repeat the right request, and from
 * and searchFrom are page numbers. One MediaPlayer previews audio, kept in step with the playing
 * flag of the item chosen by type.
 */
package com.rs.systembattery.bulter.ui.ring

import io.reactivex.functions.Consumer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.download.DownloadHelper
import com.rs.systembattery.bulter.ext.setOnClick
import com.rs.systembattery.bulter.ui.base.XTBaseFragment
import com.rs.systembattery.bulter.util.LogUtils
import com.rs.systembattery.bulter.util.ObjectUtils
import com.rs.systembattery.bulter.util.SJMmkvUtil
import com.rs.systembattery.bulter.util.SJRxUtils
import com.rs.systembattery.bulter.util.isInternetAvailable
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeoutException

import retrofit2.HttpException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers


/**
 * Implements OnCompletionListener so that play can register the fragment itself to hear when a
 * preview ends.
 */
class XTRingFragment : XTBaseFragment(), MediaPlayer.OnCompletionListener {
    var cloumnSub: List<XTColumnSutBean.Data.Col>? = null
    var columnMPListAdapter: XTColumnListAdapter? = null
    var columnMPSubAdapter: XTColumnSubAdapter? = null
    /**
     * Page index for the column list: onRefresh sets it to 0 and onLoadMore adds 1 before the
     * request runs, e.g. after two load-mores it is 2, and a pull-to-refresh sets it back to 0.
     */
    var from = 0
    /**
     * The entry whose audiourl, title and singer downloadVideo, toSetRing and toSetSuccessDialog
     * read; when it is null they pass null values along.
     */
    var mAudioBean: XTColumnListBean.Data? = null

    /**
     * Created in initView, then released and set to null in onDestroyView; the methods that touch
     * it check for null first, so calls after that do nothing.
     */
    private var mMideaPlayer: MediaPlayer? = null
    var searchMPAdapter: XTSearchAdapter? = null 
    var mSubPosition = 0
    var status: String = "ring" // ring search flow history editText
    /**
     * Index into columnList of the item onCompletion marks as stopped when type is 0; it must hold
     * a valid index by the time onCompletion runs, which the default -1 is not.
     */
    var mPosition = -1
    /**
     * Index into searchList of the item onCompletion marks as stopped when type is 1, under the
     * same rule as mPosition.
     */
    var mSearchPosition = -1
    /**
     * Items in these lists carry the playing flag that onCompletion and toCancelSearch clear
     * before notifying the matching adapter.
     */
    var searchList: MutableList<XTColumnListBean.Data> = ArrayList()
    var columnList: MutableList<XTColumnListBean.Data> = ArrayList()
    var searchMPHistoryAdapter: XTSearchHistoryAdapter? = null
    /**
     * True from prepareAsync in play until the prepared callback; pause returns early while it is
     * set, because the player has not started yet.
     */
    private var isPreparing = false
    /**
     * Runs when asynchronous preparation ends: it clears the preparing flag and starts playback,
     * unless onDestroyView has already dropped the player.
     */
    private val mPreparedListener: MediaPlayer.OnPreparedListener = MediaPlayer.OnPreparedListener {
        isPreparing = false
        if (mMideaPlayer != null) {
            mMideaPlayer!!.start()
        }
    }

    /**
     * Wires every view: the horizontal sub-column list, the column and search result lists, the
     * shortcut buttons, both refresh layouts, the search history list and the search field.
     */
    override fun initView() {
        mMideaPlayer = MediaPlayer()
        requireView().findViewById<RecyclerView>(R.id.rcv_sub_ring).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        columnMPSubAdapter = XTColumnSubAdapter()
        requireView().findViewById<RecyclerView>(R.id.rcv_sub_ring).adapter = columnMPSubAdapter
        requireView().findViewById<RecyclerView>(R.id.rcv_video_ring).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        columnMPListAdapter = XTColumnListAdapter()
        requireView().findViewById<RecyclerView>(R.id.rcv_video_ring).adapter =
            columnMPListAdapter

        requireView().findViewById<RecyclerView>(R.id.re_ring_sslb).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        searchMPAdapter = XTSearchAdapter()
        requireView().findViewById<RecyclerView>(R.id.re_ring_sslb).adapter = searchMPAdapter
        // Each shortcut opens XTClassifyRingActivity with its own id from subNewId, subHotId or
        // subCoolId in the "subid" extra and a fixed title in "name"; a null id is passed as it
        // is.
        SJRxUtils.doubleClick(
            requireView().findViewById<TextView>(R.id.tv_new_ring),
            object : SJRxUtils.OnEvent {
                override fun onEventClick() {
                    val intent = Intent(requireContext(), XTClassifyRingActivity::class.java)
                    intent.putExtra("subid", subNewId)
                    intent.putExtra("name", "每日铃声")
                    startActivity(intent)
                }
            })
        SJRxUtils.doubleClick(
            requireView().findViewById<TextView>(R.id.tv_hot_ring),
            object : SJRxUtils.OnEvent {
                override fun onEventClick() {
                    val intent = Intent(requireContext(), XTClassifyRingActivity::class.java)
                    intent.putExtra("subid", subHotId)
                    intent.putExtra("name", "铃声榜")
                    startActivity(intent)
                }
            })
        SJRxUtils.doubleClick(
            requireView().findViewById<TextView>(R.id.tv_cool_ring),
            object : SJRxUtils.OnEvent {
                override fun onEventClick() {
                    val intent = Intent(requireContext(), XTClassifyRingActivity::class.java)
                    intent.putExtra("subid", subCoolId)
                    intent.putExtra("name", "闹铃榜")
                    startActivity(intent)
                }
            })
        SJRxUtils.doubleClick(
            requireView().findViewById<TextView>(R.id.tv_try_again),
            object : SJRxUtils.OnEvent {
                override fun onEventClick() {
                    // Repeats the request for the recorded mode with show set, so an offline retry
                    // shows a toast; mode "ring" always goes through the full toGetData load, even
                    // when subId is set.
                    when (status) {
                        "ring" -> toGetData(true)
                        "search", "editText", "flow", "history" -> toRefreshSearchData(true)
                    }
                }
            })
        // The null check lets this run with a layout that has no such view.
        if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout) != null) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        // Pull-to-refresh restarts at page 0 and stops any preview first; with no
                        // subId yet it loads everything through toGetData, otherwise only the
                        // column list through toRefreshGetData.
                        from = 0
                        status = "ring"
                        if (isPlaying()){
                            pause()
                        }
                        if (ObjectUtils.isEmpty(subId)) toGetData() else toRefreshGetData()
                    }

                    override fun onLoadMore(refreshLayout: RefreshLayout) {
                        // Load-more moves to the next page without pausing the preview.
                        from += 1
                        status = "ring"
                        if (ObjectUtils.isEmpty(subId)) toGetData() else toRefreshGetData()
                    }
                })
        }

        if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2)
                .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        // Same pattern for search results: page 0 and a paused preview on refresh,
                        // the next page on load-more, both marking the mode as "search".
                        searchFrom = 0
                        status = "search"
                        if (isPlaying()){
                            pause()
                        }
                        toRefreshSearchData()
                    }

                    override fun onLoadMore(refreshLayout: RefreshLayout) {
                        searchFrom += 1
                        status = "search"
                        toRefreshSearchData()
                    }
                })
        }
        SJRxUtils.doubleClick(
            requireView().findViewById<TextView>(R.id.rr_ring), object : SJRxUtils.OnEvent {
                override fun onEventClick() {
                    // Records analytics event "ss", then opens the search view: yc1 is hidden, yc2
                    // and yc3 are shown, and the result layout stays hidden until a search runs.
                    MobclickAgent.onEvent(getActivity(), "ss")
                    requireView().findViewById<LinearLayout>(R.id.yc1).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.yc2).visibility = View.VISIBLE
                    requireView().findViewById<NestedScrollView>(R.id.yc3).visibility = View.VISIBLE
                    if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                            View.GONE
                    }
                }
            })
        SJRxUtils.doubleClick(
            requireView().findViewById<TextView>(R.id.tv_cancel),
            object : SJRxUtils.OnEvent {
                override fun onEventClick() {
                    // Records analytics event "qx" and returns to browse mode.
                    MobclickAgent.onEvent(getActivity(), "qx")
                    status = "ring"
                    toCancelSearch()
                }
            })

        // Created only here and dereferenced with !! by the history handlers, ssls and the search
        // action, so none of them may run before initView.
        searchHiUtils = XTSearchHiUtils()
        searchMPHistoryAdapter = XTSearchHistoryAdapter()
        searchMPHistoryAdapter?.setDeleteListener(object : XTSearchHistoryAdapter.Linstener {
            override fun onClick(name: String) {                      // 删除历史方法回调
                LogUtils.e("delete name $name")
                // deleteHistoryList returns the remaining entries; when none remain the history
                // panel is hidden and the adapter is left as it was.
                val list = searchHiUtils!!.deleteHistoryList(name)
                if (list.size <= 0) {
                    requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                        View.VISIBLE
                    searchMPHistoryAdapter?.setNewInstance(list as MutableList<String>)
                    searchMPHistoryAdapter?.notifyDataSetChanged()
                }
            }
        })
        // Any exception while building the history list is swallowed, so the clear button and
        // search field below are still wired.
        try {
            requireView().findViewById<RecyclerView>(R.id.re_ring_ssls).layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            val historyList = searchHiUtils!!.getHistoryList()
            if (historyList.size <= 0) {
                requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                    View.VISIBLE
            }
            requireView().findViewById<RecyclerView>(R.id.re_ring_ssls).adapter =
                searchMPHistoryAdapter
            searchMPHistoryAdapter?.setNewInstance(historyList)
            // The position is resolved against the reversed history list, the newest-first order
            // the adapter shows.
            searchMPHistoryAdapter?.setOnItemClickListener { adapter, view, position ->
                val mHistoryList = searchHiUtils!!.getHistoryList()
                Collections.reverse(mHistoryList)
                ssls(mHistoryList[position])
            }
        } catch (e: Exception) {
        }
        // Clears the history and reads it again; if nothing remains the panel is hidden, and the
        // adapter is refreshed only when entries remain.
        requireView().findViewById<LinearLayout>(R.id.ll_ring_qkls).setOnClick {
            searchHiUtils!!.clearHistory()
            val historyList = searchHiUtils!!.getHistoryList()
            if (historyList.size <= 0) {
                requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                    View.VISIBLE
                searchMPHistoryAdapter?.setNewInstance(historyList)
                searchMPHistoryAdapter?.notifyDataSetChanged()
            }
        }


        // Once the field is empty, the stored query and search page are reset, so the next search
        // starts at page 0; this also runs when toCancelSearch clears a field that held text.
        requireView().findViewById<EditText>(R.id.ring_r).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (requireView().findViewById<EditText>(R.id.ring_r).text.isEmpty()) {
                    searchFrom = 0
                    searchContent = ""
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // Only the keyboard search action is handled. With text in the field it returns true, even
        // when the text is only spaces and trims to empty, in which case nothing is searched; an
        // empty field shows a toast and returns false, as do all other actions.
        requireView().findViewById<EditText>(R.id.ring_r)
            .setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView?, actionId: Int, keyEvent: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (requireView().findViewById<EditText>(R.id.ring_r).text.length > 0) {
                        toHideSoft()
                        // The trimmed text becomes the query and is added to history before the
                        // history list is reloaded and shown.
                        searchContent = requireView().findViewById<EditText>(R.id.ring_r).text.toString().trim()
                        requireView().findViewById<EditText>(R.id.ring_r).setSelection(requireView().findViewById<EditText>(R.id.ring_r).text.length)
                        if (!TextUtils.isEmpty(searchContent)) {
                            searchHiUtils!!.insertHistory(searchContent!!)
                            val historyList = searchHiUtils!!.getHistoryList()
                            if (historyList.size <= 0) {
                                requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                                    View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility =
                                    View.VISIBLE
                                searchMPHistoryAdapter?.setNewInstance(historyList)
                                searchMPHistoryAdapter?.notifyDataSetChanged()
                                requireView().findViewById<RecyclerView>(R.id.re_ring_ssls).adapter =
                                    searchMPHistoryAdapter
                            }
                            // A new query always starts at page 0, with any preview paused first.
                            status = "editText"
                            searchFrom = 0
                            if (isPlaying()){
                                pause()
                            }
                            toRefreshSearchData()
                        }
                        return@OnEditorActionListener true
                    } else {
                        Toast.makeText(getActivity()!!, "搜索内容不能为空！", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                false
        })
    }

    /**
     * Leaves search mode: shows yc1, or only ll_no_network when offline, clears the field and
     * hides the keyboard. When type is 1 and a preview is playing, it pauses it and clears the
     * flag on every search result, because pausing does not trigger onCompletion.
     */
    private fun toCancelSearch() {
        if (isInternetAvailable()) {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.VISIBLE
        }
        requireView().findViewById<EditText>(R.id.ring_r).setText("")
        toHideSoft()
        if (type == 1) {
            if (isPlaying()) {
                pause()
                for (data in searchList) {
                    data.setPlaying(false)
                }
                if (searchMPAdapter != null) searchMPAdapter!!.notifyDataSetChanged()
            }
        }
    }


    /**
     * Full load for browse mode: online it shows yc1 and starts both the sub-column request and
     * the hot search request; offline it shows only ll_no_network and, if show is true, a toast.
     */
    private fun toGetData(show: Boolean = false) {
        if (isInternetAvailable()) {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.GONE
            getData()
            getRmssList()
        } else {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.VISIBLE
            if (show) Toast.makeText(getActivity(), "请检查网络是否连接!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Switches to the result layout, showing yc2, refreshLayout2 and re_ring_sslb and hiding wss,
     * then launches the search request; offline it behaves like toGetData.
     */
    fun toRefreshSearchData(show: Boolean = false) {
        if (isInternetAvailable()) {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.VISIBLE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.VISIBLE
            }
            requireView().findViewById<RecyclerView>(R.id.re_ring_sslb).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.wss).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.GONE
            getSearchList()
        } else {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.VISIBLE
            if (show) Toast.makeText(getActivity(), "请检查网络是否连接!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Needs the fragment attached to an activity, since both getActivity()!! calls throw
     * otherwise.
     */
    fun toHideSoft() {
        val imm: InputMethodManager
        val view: View = getActivity()!!.getWindow().peekDecorView()
        imm = getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
    }

    /**
     * Same view switching as toGetData, but online it only starts the column list request, leaving
     * the sub columns and hot search as they are.
     */
    fun toRefreshGetData(show: Boolean = false) {
        if (isInternetAvailable()) {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.GONE
            getDataList()
        } else {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.VISIBLE
            if (show) Toast.makeText(getActivity(), "请检查网络是否连接!", Toast.LENGTH_SHORT).show()
        }
    }

    var searchHiUtils: XTSearchHiUtils? = null
    /**
     * The current query: set by the search action and by ssls, reset to empty when the field is
     * cleared.
     */
    var searchContent: String? = null
    /**
     * The latest job of each request, kept so that onDestroyView can cancel it.
     */
    private var columnSubJob: Job? = null
    private var columnListJob: Job? = null
    private var searchListJob: Job? = null
    /**
     * Page index for search results: reset to 0 by refresh, a new query or an emptied field, and
     * raised by 1 on load-more.
     */
    var searchFrom: Int = 0
    var type: Int = 0 // 0.ring 1.search
    /**
     * The job is kept in searchListJob. Each call stores the newest job.
     */
    private fun getSearchList() {
        // The scope is created for each call on the main dispatcher and is not bound to the
        // fragment's lifecycle, so the cancel in onDestroyView is what stops it.
        searchListJob = CoroutineScope(Dispatchers.Main).launch(
            block = { loadSearchList() }
        )
    }

    /**
     * 下载视频
     */

    fun checkAndRequestPermission() {
        // requestEachCombined emits one combined result, which is granted only when both storage
        // permissions are granted; otherwise the warning dialog is shown.
        val rxPermissions = RxPermissions(this@XTRingFragment)
        rxPermissions.requestEachCombined(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe(object : Consumer<Permission> {
            public override fun accept(permission: Permission) {
                if (permission.granted) {
                    //申请的权限全部允许
                    downloadVideo()
                } else {
                    XTPermissionWarningDialog(getActivity()!!).show()
                }
            }
        })
    }

    /**
     * Downloads the current entry's audio url and reports to a DownloadVideoListener that holds
     * this fragment.
     */
    private fun downloadVideo() {
        DownloadHelper.download(
            mAudioBean?.audiourl,
            DownloadVideoListener(this)
        )
    }

    fun toRing() {
        toRequestRing()
    }

    private fun toRequestRing() {
        // Below Android 6.0 (API 23), the install grants the settings access, so the ringtone is set at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0 及以上
            if (!Settings.System.canWrite(getActivity()!!)) {
                //请求修改系统设置权限
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // The package uri opens the settings screen for this app; the result comes back to
                // onActivityResult under REQUEST_CODE_GENERAL_SET_RING.
                intent.setData(Uri.parse("package:" + getActivity()!!.packageName))
                startActivityForResult(intent, REQUEST_CODE_GENERAL_SET_RING)
            } else {
                toSetRing()
            }
        } else {
            toSetRing()
        }
    }

    /**
     * Ties the write-settings screen launched in toRequestRing to its result in onActivityResult.
     */
    private val REQUEST_CODE_GENERAL_SET_RING = 105
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This request is only launched on Android 6.0 and later, where canWrite exists; the
        // permission is read again instead of being taken from resultCode.
        if (requestCode == REQUEST_CODE_GENERAL_SET_RING) {
            if (Settings.System.canWrite(getActivity()!!)) {
                //已打开权限
                toSetRing()
            } else {
                //未打开调整权限
                toShowPermissionFail()
            }
        }
    }

    /**
     * Passes the current entry's url, title and singer to XTRingSetUtil.setDefaultRing; only the
     * success callback is handled, by showing the success dialog.
     */
    private fun toSetRing() {
        XTRingSetUtil.setDefaultRing(
            getActivity(),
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
        var dialog = XTSetTingShowDialog(getActivity()!!)
        dialog.setSureListener(object : XTSetTingShowDialog.Linstener {
            override fun onClick() {
                // Confirming stores, under the "CallShowRing" key, the ring file path that
                // DownloadHelper.getRingFilePath gives for the current url.
                SJMmkvUtil.set("CallShowRing",DownloadHelper.getRingFilePath(mAudioBean?.audiourl))
            }
        })
        dialog.show()
    }

    private fun toShowPermissionFail() {
        // Shows the same dialog class built with an extra argument of 1 and confirmed through
        // PermissionFailListener.
        var dialog = XTSetTingShowDialog(getActivity()!!,1)
        dialog.setSureListener(PermissionFailListener())
        dialog.show()
    }

    public override fun initData() {
        // Starts the first browse load without the offline toast.
        toGetData()
    }

    private fun getData() {
        // Launches fetchColumnSub and keeps its job in columnSubJob.
        columnSubJob = CoroutineScope(Dispatchers.Main).launch(
            block = { fetchColumnSub() }
        )
    }

    fun getDataList() {
        // Launches loadColumnList and keeps its job in columnListJob; a second call overwrites the
        // field while the earlier job keeps running.
        columnListJob = CoroutineScope(Dispatchers.Main).launch(
            block = { loadColumnList() }
        )
    }

    fun toException(e: Exception) {
        // Timeouts, network and SSL failures and server errors switch to the no-network view. Other
        // exceptions leave the current views unchanged.
        if (e is TimeoutException || e is IOException || e is HttpException) {
            requireView().findViewById<LinearLayout>(R.id.yc1).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.yc2).visibility =
                View.GONE
            requireView().findViewById<NestedScrollView>(R.id.yc3).visibility =
                View.GONE
            if (requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2) != null) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout2).visibility =
                    View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.ll_no_network).visibility =
                View.VISIBLE
        }
    }

    /**
     * The selected sub column; while it is empty, refresh and load-more go through the full
     * toGetData load.
     */
    var subId: String? = null
    var subNewId: String? = null
    var subHotId: String? = null
    var subCoolId: String? = null
    private fun getRmssList() {
        // Launches loadRmSearchList for the hot search list; toGetData calls it alongside getData.
        hotSearchJob =
            CoroutineScope(Dispatchers.Main).launch(
                block = { loadRmSearchList() }
            )
    }

    private var hotSearchJob: Job? = null
    /**
     * Fills the field with the chosen history entry, inserts it into history again, and shows the
     * history (the adapter puts it newest first) before running the search.
     */
    private fun ssls(searchContent: String) {
        requireView().findViewById<EditText>(R.id.ring_r)
            .setText(Editable.Factory.getInstance().newEditable(searchContent))
        this.searchContent = searchContent
        searchHiUtils!!.insertHistory(searchContent)
        val mHistoryList =
            searchHiUtils!!.getHistoryList()
        searchMPHistoryAdapter?.setNewInstance(mHistoryList)
        searchMPHistoryAdapter?.notifyDataSetChanged()
        // Marks the mode as history, so the retry button repeats this search.
        status = "history"
        if (isPlaying()){
            pause()
        }
        toRefreshSearchData()
    }

    override fun setLayoutResId(): Int {
        return R.layout.fragment_ring
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtils.e("ringFragment onHiddenChanged $hidden")
        // When hidden, a playing preview is paused and onCompletion is called by hand to clear its
        // playing flag, since pausing raises no completion; search mode is then closed.
        if (hidden) {
            if (isPlaying()) {
                pause()
                onCompletion(mMideaPlayer)
            }
            toCancelSearch()
        }
    }

    override fun onPause() {
        super.onPause()
        LogUtils.e("ringFragment onPause")
        // Same pause and flag reset as when hidden, but the fragment stays in its current mode.
        if (isPlaying()) {
            pause()
            onCompletion(mMideaPlayer)
        }
    }

    /**
     * The player is released and dropped, and the requests still running are cancelled; initView
     * makes a new player and initData asks again when the view is created anew.
     */
    override fun onDestroyView() {
        if (isPlaying()){
            pause()
        }
        mMideaPlayer?.release()
        mMideaPlayer = null
        columnSubJob?.cancel()
        columnListJob?.cancel()
        searchListJob?.cancel()
        hotSearchJob?.cancel()
        // super runs last, after the player is released and all four jobs are cancelled.
        super.onDestroyView()
    }

    /**
     * Pauses only a player that is playing: while preparing, or when already stopped, it returns
     * without touching it.
     */
    public fun pause() {
        if (isPreparing()){
            return
        }
        if (!isPlaying()){
            return
        }
        if (mMideaPlayer != null) {
            mMideaPlayer!!.pause()
        }
    }

    /**
     * Reset returns the player to idle so setDataSource is allowed, then preparation runs
     * asynchronously and mPreparedListener starts playback once it ends. Only IOException is
     * caught and printed, and isPreparing then keeps its previous value; other exceptions from the
     * player reach the caller.
     */
    public fun play(url: String?) {
        try {
            if (mMideaPlayer != null) {
                mMideaPlayer!!.reset()
            }
            if (mMideaPlayer != null) {
                mMideaPlayer!!.setDataSource(url)
            }
            if (mMideaPlayer != null) {
                mMideaPlayer!!.prepareAsync()
            }
            isPreparing = true
            if (mMideaPlayer != null) {
                mMideaPlayer!!.setOnPreparedListener(mPreparedListener)
            }
            if (mMideaPlayer != null) {
                mMideaPlayer!!.setOnCompletionListener(this)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * False whenever there is no player, so callers may check it after onDestroyView.
     */
    public fun isPlaying(): Boolean {
        if (mMideaPlayer != null) {
            if (mMideaPlayer!!.isPlaying()) return true
        }
        return false
    }

    /**
     * True only while a player exists and the preparing flag is set.
     */
    private fun isPreparing(): Boolean {
        return if (mMideaPlayer != null && isPreparing) {
            true
        } else {
            false
        }
    }

    /**
     * Also called by hand from onHiddenChanged and onPause. Type 0 clears columnList[mPosition],
     * type 1 clears searchList[mSearchPosition], e.g. type 1 with mSearchPosition 3 clears
     * searchList[3] and redraws the search adapter; any other type does nothing.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        LogUtils.e("MediaPlayer onCompletion")
        when (type) {
            0 -> {
                columnList[mPosition].setPlaying(false)
                columnMPListAdapter?.notifyDataSetChanged()
            }

            1 -> {
                searchList[mSearchPosition].setPlaying(false)
                searchMPAdapter?.notifyDataSetChanged()
            }
        }
    }
}
