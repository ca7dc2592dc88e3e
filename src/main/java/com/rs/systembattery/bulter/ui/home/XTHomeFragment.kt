/*
 * Drives the home screen. It watches battery LiveData from BatteryViewModel to redraw the level
 * gauge and a charge or usage time estimate, opens feature screens from taps, and pages a games
 * list from a remote service into a RecyclerView. The level observer stores percent, and reftime,
 * called from the connection observer, reads it, so no estimate appears until a level has arrived.
 * Before the battery optimisation screen opens, checkAndRequestPermission checks the
 * write-settings permission; onActivityResult with code 999 runs the saved action once the user
 * comes back from the system settings page. startObserve parses update config from MainViewModel
 * and may show a new-version dialog.
 */
package com.rs.systembattery.bulter.ui.home

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.adapter.XTHomeGamesAdapter
import com.rs.systembattery.bulter.apix.JISU_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.app.XTMyApplication
import com.rs.systembattery.bulter.bean.BrainsBean
import com.rs.systembattery.bulter.bean.GamesBean
import com.rs.systembattery.bulter.bean.XTBatteryChangeEvent
import com.rs.systembattery.bulter.bean.XTBatteryConnectEvent
import com.rs.systembattery.bulter.bean.XTUpdateBean
import com.rs.systembattery.bulter.bean.XTUpdateInfoBean
import com.rs.systembattery.bulter.dlog.XTNewVersionDialog
import com.rs.systembattery.bulter.dlog.XTSettingPermissionDialog
import com.rs.systembattery.bulter.ui.base.XTBaseVMFragment
import com.rs.systembattery.bulter.ui.phonecool.XTPhoneCoolingActivity
import com.rs.systembattery.bulter.util.SJAppSizeUtils
import com.rs.systembattery.bulter.util.SJAppUtils
import com.rs.systembattery.bulter.util.SJMmkvUtil
import com.rs.systembattery.bulter.util.SJRxUtils
import com.rs.systembattery.bulter.util.SJToastUtils
import com.rs.systembattery.bulter.view.WaveProgress
import com.rs.systembattery.bulter.vm.BatteryViewModel
import com.rs.systembattery.bulter.vm.MainViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 首页
 */
class XTHomeFragment : XTBaseVMFragment<MainViewModel>() {

    /**
     * Stays false until the first plug-in seen by this code, which only sets it; every later
     * plug-in opens XTChargingPowerActivity, so a phone already charging when the screen opens
     * does not get the charging screen.
     */
    var isFirstCharg = false
    /**
     * Last connection state seen; it starts false, so a first event reporting not connected counts
     * as no change.
     */
    private var isConnected = false
    /**
     * Rows shown so far; page 1 replaces it with the response list and later pages are appended to
     * it.
     */
    private var dataList: MutableList<BrainsBean>? = ArrayList()
    private var homeGamesAdapter: XTHomeGamesAdapter? = null
    /**
     * Page number sent as pagenum; it starts at 1, is raised by load-more and lowered again when
     * that page fails.
     */
    private var from: Int = 1
    var builder: NotificationCompat.Builder? = null
    /**
     * Most recent games request, cancelled in onDestroyView.
     */
    private var gamesJob: Job? = null
    /**
     * Last battery level in percent; -1 means no level event has arrived yet, which makes reftime
     * return without touching the texts.
     */
    private var percent = -1

    /**
     * Holds the last version dialog shown by startObserve.
     */
    private var versionDialog: XTNewVersionDialog? = null
    override fun setLayoutResId(): Int {
        return R.layout.zh_fragment_home_new
    }

    override fun initView() {

        // 创建ViewModel
        val model = ViewModelProviders.of(this).get(BatteryViewModel::class.java)

        // 监听充电状态
        model.batteryConnectEvent.observe(this, object : Observer<XTBatteryConnectEvent> {
            // Only a change of state can open the charging screen, so repeated events with the
            // same state never reopen it; the time text is still redrawn on every event.
            override fun onChanged(event: XTBatteryConnectEvent) {
                // 充电状态改变
                if (isConnected != event.isConnected) {
                    isConnected = event.isConnected

                    // 插入电源
                    if (isConnected) {
                        if (isFirstCharg) {
                            startActivity(Intent(requireActivity(),XTChargingPowerActivity::class.java))
                        } else {
                            isFirstCharg = true
                        }
                    }
                }
                // 刷新 UI
                reftime(event.isConnected)
            }
        })

        // 监听电池电量
        model.batteryChangeEvent.observe(this, object : Observer<XTBatteryChangeEvent> {
            // Equal levels are dropped, so refreshUI runs only on a real change; percent is stored
            // first because refreshUI and reftime both read the field.
            override fun onChanged(event: XTBatteryChangeEvent) {
                // 电量改变
                if (percent != event.percent) {
                    percent = event.percent

                    // 刷新 UI
                    refreshUI(event)

                }
            }
        })
        // Each tap target is registered through SJRxUtils.doubleClick; the three tool screens
        // start with request code 888, for which onActivityResult here does nothing beyond calling
        // super.
        SJRxUtils.doubleClick(requireView().findViewById<LinearLayout>(R.id.rl_dcyj), object : SJRxUtils.OnEvent{
            override fun onEventClick() {
                startActivityForResult(  Intent(
                    requireActivity(),
                    XTBatteryLifeWarnActivity::class.java
                ) ,888)
            }

        })
        SJRxUtils.doubleClick(requireView().findViewById<LinearLayout>(R.id.rl_wdgj), object : SJRxUtils.OnEvent{
            override fun onEventClick() {
                startActivityForResult(  Intent(
                    requireActivity(),
                    XTPhoneCoolingActivity::class.java
                )  ,888)
            }

        })
        SJRxUtils.doubleClick(requireView().findViewById<LinearLayout>(R.id.rl_dcycjc), object : SJRxUtils.OnEvent{
            override fun onEventClick() {
                // The battery optimisation screen opens only through the permission check, which
                // may defer it until the user returns from system settings.
                checkAndRequestPermission{
                    startActivityForResult(  Intent(
                        requireActivity(),
                        XTOptimizeBatteryActivity::class.java
                    )  ,888)
                }
            }

        })

        SJRxUtils.doubleClick(requireView().findViewById<LinearLayout>(R.id.ll_history), object : SJRxUtils.OnEvent{
            override fun onEventClick() {
                startActivity(Intent(requireActivity(),XTChargingHistoryActivity::class.java))
            }

        })

        SJRxUtils.doubleClick(requireView().findViewById<LinearLayout>(R.id.ll_detail), object : SJRxUtils.OnEvent{
            override fun onEventClick() {
                startActivity(Intent(requireActivity(),XTPhoneDetailActivity::class.java))
            }

        })

        // Vertical scrolling is turned off for the games list, so it does not scroll on its own;
        // more rows come from the refresh layout's load-more instead.
        val layoutManager= object : LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false) {
            override fun canScrollVertically(): Boolean = false
        }
        requireView().findViewById<RecyclerView>(R.id.rcv_games).layoutManager =
            layoutManager
        homeGamesAdapter = XTHomeGamesAdapter()
        requireView().findViewById<RecyclerView>(R.id.rcv_games).adapter = homeGamesAdapter
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setOnRefreshLoadMoreListener(object:
            OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
            }

            // Load-more asks for the next page; getRateList lowers from again if that page fails,
            // so the same page is asked for next time.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                from++
                getRateList()
            }

        })

        loadGGN()

    }

    fun loadGGN(){
    }

    val ss =
        arrayOf( Manifest.permission.WRITE_SETTINGS)

    private var pendingAction: (() -> Unit)? = null
    /**
     * Saves the action before the check so onActivityResult can still run it after the settings
     * round trip. With the permission granted it runs now; if the user once refused in the dialog,
     * a stored flag makes every later call show a toast and return; otherwise the dialog offers to
     * open the system write-settings page for this package with request code 999.
     */
    fun  checkAndRequestPermission(then: (() -> Unit)?=null){
      pendingAction=then
        if (Settings.System.canWrite(XTMyApplication.instance)) {
          then?.invoke()
        }else{

            if (SJMmkvUtil.getBoolean("isRefuse")){
                SJToastUtils.showLong("请到设置-应用-权限管理中开启修改系统设置权限")
                return
            }

            val permissionDialog = XTSettingPermissionDialog(requireContext())
            permissionDialog.setOnClickListen(object : XTSettingPermissionDialog.OnClickListen{
                override fun onClickAgree() {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireContext().packageName)
                    )
                    startActivityForResult(intent, 999)
                }

                override fun onClickRefuse() {
                    // Once set, later calls show the toast instead of the dialog.
                    SJMmkvUtil.set("isRefuse",true)
                }
            })
            permissionDialog.show()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the write-settings round trip is handled here; the result code is not used, the
        // permission itself is read again, and pendingAction, which may be null, runs only when it
        // is now granted.
        if (requestCode==999){
            if (Settings.System.canWrite(XTMyApplication.instance)) {
                pendingAction?.invoke()
            }else{
                SJToastUtils.showLong("此功能需要开启权限才可使用")
            }
        }
    }


    private fun refreshUI(event: XTBatteryChangeEvent) {
        // The gauge shows the level against a maximum of 100.
        requireView().findViewById<WaveProgress>(R.id.main_wp).setValue(event.percent.toFloat())
        requireView().findViewById<WaveProgress>(R.id.main_wp)
            .setMaxValue(100f)
        requireView().findViewById<TextView>(R.id.tv_electricity_top).text = event.percent.toString()

        // The icon picks one of five bands: 0–4, 5–20, 21–50, 51–95 and above 95; for example 37
        // gives ic_battery_two. Every band sets the same background, and a negative level matches
        // no band, leaving icon and background as they were.
        if (percent in 0..4) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(
                R.mipmap.ic_battery
            )
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)


        } else if (percent in 5..20) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(
                R.mipmap.ic_battery_one
            )
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (percent in 21..50) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(
                R.mipmap.ic_battery_two
            )
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (percent in 51..95) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(
                R.mipmap.ic_battery_three
            )
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        } else if (percent > 95) {
            requireView().findViewById<ImageView>(R.id.iv_electricity).setImageResource(
                R.mipmap.ic_battery_four
            )
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top).setBackgroundResource(R.mipmap.home_top_bg_1)
        }

    }

    private fun reftime(isCharging: Boolean) {
        // Connection events can arrive before any level event; until percent is set, the time
        // texts keep whatever they already show.
        if (percent == -1) {
            return
        }

        // Below Lollipop neither time text is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isCharging) {
                //正在充电
                if (percent == 100) {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "已充满"
                    requireView().findViewById<TextView>(R.id.tv_time1).text = "已充满"
                } else {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "预计需要" +
                            getTime(((100 - percent) * 10) / 60f) + "充满"

                    requireView().findViewById<TextView>(R.id.tv_time1).text = "" +
                            getTime(((100 - percent) * 10) / 60f)
                }
            } else {
                // When not charging, the remaining level is used instead: 45 gives 450 / 60 = 7.5
                // hours, shown as 7小时30分钟.
                if (percent == 100) {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "已充满"
                    requireView().findViewById<TextView>(R.id.tv_time1).text = "已充满"
                } else {
                    requireView().findViewById<TextView>(R.id.tv_time).text = "预计可用" +
                            getTime(percent * 10 / 60f)

                    requireView().findViewById<TextView>(R.id.tv_time1).text =  getTime(percent * 10 / 60f)
                }
            }
        }
    }


    /**
     * The whole part is hours and the fraction times 60, rounded to a whole minute (the float
     * fraction of 800 / 60 is just under 20 minutes), is minutes.
     * abs keeps a negative input from printing minus signs.
     */
    private fun getTime(totalHours: Float): String? {
        val hours = totalHours.toInt()
        // Inputs from reftime are whole multiples of ten minutes (percent × 10 / 60), so minutes
        // come out as 0, 10, 20, 30, 40 or 50.
        val minutes = ((totalHours - hours) * 60).roundToInt()
        return abs(hours).toString() + "小时" + abs(minutes) + "分钟"
    }


    override fun initData() {

      // Loads the first page, as from is still 1 at this point unless load-more has already run.
      getRateList()
    }

    override fun onDestroyView() {
        // The request runs on a scope not tied to this fragment, so it is cancelled with its view.
        gamesJob?.cancel()
        super.onDestroyView()
    }
    private fun  getRateList(){
        // Launched on the main dispatcher, so the view calls after getGamesList returns run on the
        // UI thread; the Job is kept so onDestroyView can cancel it.
        gamesJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                var map = HashMap<String, Any>()
                map["appkey"] = "YOUR_APP_KEY"
                map["pagenum"] = from
                // Page size 5 matches the under-5 check below that switches load-more off at the
                // last page.
                map["pagesize"] = 5
                val brainsList: GamesBean =XTRetrofitClient(JISU_URL).service.getGamesList(map)
                // The refresh or load-more indicator is closed before the reply is checked, so it
                // stops even when msg is not ok.
                if (from == 1) {
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                } else {
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()

                }
                // Only msg equal to ok counts as success; the list is then asserted non-null, and
                // a null list throws into the catch below, which closes the indicator again and
                // lowers from.
                if (brainsList.msg == "ok") {
                    val dataLists: List<BrainsBean> = brainsList.result.list!!
                    // A short page, for example 3 rows, means no further pages, so load-more is
                    // switched off; exactly 5 rows keeps it on.
                    if (dataLists.size < 5) {
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(false)
                    } else {
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(true)
                    }
                    if (from == 1) {
                        // Page 1 takes the response list itself as dataList, and later pages are
                        // added into that same list before it is passed to setList.
                        dataList = brainsList.result.list
                        homeGamesAdapter?.setNewInstance(dataList)
                    } else {
                        dataList?.addAll(brainsList.result.list!!)
                        homeGamesAdapter?.setList(dataList)
                    }
                    // The child click listener is set again on every successful page; only taps on
                    // tv_answer are passed to addClick with the row position.
                    homeGamesAdapter?.setOnItemChildClickListener { adapter, view, position ->
                         if (view.id == R.id.tv_answer) {
                            homeGamesAdapter?.addClick(position)
                        }
                    }

                } else if (from > 1) {
                    // A page that did not come is asked for again on the next load-more.
                    from--
                }
            } catch (e: Exception) {
                // Any exception lands here: the indicator is closed as on success, and a failed
                // load-more page is taken back so it is asked for again.
                if (from == 1) {
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                } else {
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                    from--

                }
                // Only unknown host, timeout and SSL handshake errors show a toast; any other
                // exception passes without a message.
                when (e) {
                    is UnknownHostException, is TimeoutException, is SSLHandshakeException -> {
                        SJToastUtils.showShort("请检查网络是否连接!")
                    }
                }
            }

        }
    }
    override fun initVM(): MainViewModel {
        // Koin's getViewModel resolves the MainViewModel for this fragment.
        return getViewModel()
    }

    override fun startObserve() {
        // configValue is a JSON string parsed into XTUpdateInfoBean before status is checked; a
        // dialog appears only for status 1 with a non-null versionId, and the one shown is kept in
        // versionDialog.
        mViewModel.updateInfo.observe(this, Observer<XTUpdateBean> {

            val bean = Gson().fromJson(it.configValue, XTUpdateInfoBean::class.java)
            if (it.status == 1) {
                bean?.let {


                    if (bean.versionId != null) {
                        //是否更新
                        // Compares the installed version name with versionId; the dialog is shown
                        // only when isUpdata returns true.
                        if (SJAppSizeUtils.isUpdata (SJAppUtils.getAppVersionName(),bean.versionId!!)) {
                            XTNewVersionDialog(
                                requireActivity(),
                                bean.versionId,
                                bean.versionBody,
                                bean.downloadUrl, bean.mustUpdate
                            ).also {
                                versionDialog = it
                            }.show()
                        }
                    }

                }

            }
        })
    }



}
