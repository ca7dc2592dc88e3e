/*
 * Covers the home tab from battery broadcast to screen, the screens its tool buttons open, the
 * write-settings permission flow, the paged teaser list, the update dialog and version comparison.
 * home() waits until both network replies have arrived. tap() moves the click-guard clock past its
 * one-second window so consecutive taps all go through. Battery readings and settings values come
 * from the device that AppTest prepares before each test.
 */
package com.rs.systembattery.bulter.ui.home

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.adapter.XTChargingHistoryAdapter
import com.rs.systembattery.bulter.dlog.XTNewVersionDialog
import com.rs.systembattery.bulter.dlog.XTSettingPermissionDialog
import com.rs.systembattery.bulter.ui.MainActivity
import com.rs.systembattery.bulter.ui.phonecool.XTPhoneCoolingActivity
import com.rs.systembattery.bulter.util.SJAppSizeUtils.isUpdata
import com.rs.systembattery.bulter.util.SJChargingHistoryUtils
import com.rs.systembattery.bulter.view.BatteryPower3View
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    /** The home tab once the update check and the first teaser page have arrived. */
    private fun home(): MainActivity {
        val a = launchMain().get()
        // The update dialog and the first five teasers both come from the network, so the wait
        // covers both before any test touches the screen.
        waitUntil("update dialog and teasers") { dialog() is XTNewVersionDialog && a.games().adapter!!.itemCount == 5 }
        return a
    }

    private fun Activity.games() = view<RecyclerView>(R.id.rcv_games)

    private fun Activity.tap(id: Int) {
        view<View>(id).performClick()
        // Two seconds on the TestScheduler pass the one-second throttleFirst window, so the same
        // view can be tapped again.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        idle()
    }

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Identifies the battery band by the resource id the drawable was created from.
     */
    private fun Activity.icon() = shadowOf(view<ImageView>(R.id.iv_electricity).drawable).createdFromResId

    @Test
    fun batteryBroadcastShowsPercentBandAndTimeLeft() {
        val a = home()
        assertEquals("80", a.text(R.id.tv_electricity_top))
        assertEquals(R.mipmap.ic_battery_three, a.icon())
        // Time left is 10 minutes per percent, so launchMain's 80 gives 800 minutes, shown as
        // 13小时20分钟.
        assertEquals("预计可用13小时20分钟", a.text(R.id.tv_time))
        assertEquals("13小时20分钟", a.text(R.id.tv_time1))
    }

    @Test
    fun levelBandsAndTheChargingAndFullTexts() {
        val a = home()
        // Each pair tests both sides of a band edge: 4|5, 20|21, 50|51 and 95|96.
        mapOf(4 to R.mipmap.ic_battery, 5 to R.mipmap.ic_battery_one, 20 to R.mipmap.ic_battery_one,
            21 to R.mipmap.ic_battery_two, 50 to R.mipmap.ic_battery_two, 51 to R.mipmap.ic_battery_three,
            95 to R.mipmap.ic_battery_three, 96 to R.mipmap.ic_battery_four).forEach { (level, icon) ->
            battery(level, false)
            assertEquals("band of $level", icon, a.icon())
        }
        battery(85, true)
        // Time to full is 10 minutes per missing percent, so 85 leaves 15 percent, which is 150
        // minutes.
        assertEquals("预计需要2小时30分钟充满", a.text(R.id.tv_time))
        assertEquals("2小时30分钟", a.text(R.id.tv_time1))
        battery(100, true)
        // At 100 the full text replaces the estimate, both while plugged and, in tv_time1, after
        // unplugging.
        assertEquals("已充满", a.text(R.id.tv_time))
        battery(100, false)
        assertEquals("已充满", a.text(R.id.tv_time1))
        battery(30, false)
        // 30 unplugged gives 300 minutes, shown with a zero minute part.
        assertEquals("预计可用5小时0分钟", a.text(R.id.tv_time))
    }

    @Test
    fun plugInAfterTheFirstConnectedStateOpensTheChargingScreen() {
        val a = home()
        battery(80, true)
        // The first plugged broadcast after launch only sets the starting state. The charging
        // screen opens on a later change from unplugged to plugged.
        assertNull(shadowOf(a).nextStartedActivity)
        battery(80, false)
        battery(60, true)
        // The charging screen shows the level from the broadcast that opened it.
        assertEquals("60%", next(a, XTChargingPowerActivity::class.java).get().text(R.id.tv_percent))
    }

    @Test
    fun toolButtonsOpenScreensShowingTheirReadings() {
        val a = home()
        a.tap(R.id.rl_dcyj)
        val warn = next(a, XTBatteryLifeWarnActivity::class.java).get()
        // Health, temperature and voltage come from the battery broadcast the prepared device
        // sends.
        assertEquals("电池健康：良好", warn.text(R.id.tv_health))
        assertEquals("电池温度：41.5°C", warn.text(R.id.tv_temperature))
        assertEquals("电池电压：4012mV", warn.text(R.id.tv_voltage))

        a.tap(R.id.rl_wdgj)
        val cool = next(a, XTPhoneCoolingActivity::class.java).get()
        assertEquals("电池温度：41.5°C", cool.text(R.id.tv_temperature))
        // 41.5°C is rated as running hot on the cooling screen.
        assertEquals("温度偏高", cool.text(R.id.tv_state))

        a.tap(R.id.ll_detail)
        val detail = next(a, XTPhoneDetailActivity::class.java).get()
        assertEquals("手机厂商：" + Build.MANUFACTURER, detail.text(R.id.tv_manufacturer))
        assertEquals("手机型号：" + Build.MODEL, detail.text(R.id.tv_model))

        // Granted before the tap, so the optimize screen opens with no permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        a.tap(R.id.rl_dcycjc)
        val optimize = next(a, XTOptimizeBatteryActivity::class.java).get()
        assertEquals("屏幕亮度：200/255", optimize.text(R.id.tv_brightness))
        optimize.view<View>(R.id.btn_optimize).performClick()
        // Optimizing lowers brightness from 200 to 100 and sets the screen-off timeout to 30
        // seconds.
        assertEquals("屏幕亮度：100/255", optimize.text(R.id.tv_brightness))
        assertEquals("自动锁屏：30秒", optimize.text(R.id.tv_screen_off))
    }

    @Test
    fun historyMarksTheDaysOfChargingThisMonth() {
        val a = home()
        battery(50, true)
        a.tap(R.id.ll_history)
        val history = next(a, XTChargingHistoryActivity::class.java).get()
        // The history screen shows the level from the last broadcast.
        assertEquals("50%", history.text(R.id.tv_level))
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // The grid starts on Sunday: a month whose first day is a Wednesday has DAY_OF_WEEK 4,
        // giving 4 − 1 = 3 blank cells before day 1.
        val blanks = first.get(Calendar.DAY_OF_WEEK) - 1
        val days = first.getActualMaximum(Calendar.DAY_OF_MONTH)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val grid = history.view<RecyclerView>(R.id.rcv_history)
        assertEquals(blanks + days, grid.adapter!!.itemCount)
        // Today's cell is at blanks + today − 1, since day numbers start at 1.
        val cell = grid.row(blanks + today - 1)
        assertEquals("$today", cell.text(R.id.tv_day))
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.iv_is_charging).visibility)
        // today % days indexes the day after today, or day 1 when today is the month's last day,
        // so it is always a different day.
        val other = grid.row(blanks + today % days)
        assertEquals(View.INVISIBLE, other.findViewById<View>(R.id.iv_is_charging).visibility)
    }

    @Test
    fun aBlankCellShowsNoDayWhenItReusesTheViewOfOne() {
        SJChargingHistoryUtils.record(true)
        // Built on its own without MainActivity, so no network replies are awaited.
        val grid = Robolectric.buildActivity(XTChargingHistoryActivity::class.java).setup().get().view<RecyclerView>(R.id.rcv_history)
        val adapter = grid.adapter as XTChargingHistoryAdapter
        // Today's day number, then −1 for a blank cell.
        adapter.setNewInstance(mutableListOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), -1))
        // Binding the blank into the holder just used for today checks that binding clears both
        // the number and the mark rather than leaving them.
        val cell = adapter.createViewHolder(grid, 0).also { adapter.bindViewHolder(it, 0); adapter.bindViewHolder(it, 1) }.itemView
        assertEquals("", cell.text(R.id.tv_day))
        assertEquals(View.INVISIBLE, cell.findViewById<View>(R.id.iv_is_charging).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFullBarHasNoLightBand() {
        // NATIVE graphics mode makes draw() render real pixels into the bitmap.
        val bar = BatteryPower3View(app).apply { setProgress(100) }
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY))
        val pixels = Bitmap.createBitmap(100, 72, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
        // (86, 66) lies outside the fill's rounded bottom-right corner: the background, as right of the bar.
        assertEquals(pixels.getPixel(95, 66), pixels.getPixel(86, 66))
    }

    @Test
    fun optimizeOpensOnlyOnceTheSettingsScreenAllowsWriting() {
        val a = home()
        val askSettings = {
            a.tap(R.id.rl_dcycjc)
            (dialog() as XTSettingPermissionDialog).tap(R.id.tv_agree)
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).clearNextStartedActivities()
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.action)
            assertEquals("package:" + app.packageName, asked.dataString)
            asked
        }
        // A cancelled result while the permission is still missing only toasts and opens nothing.
        shadowOf(a).receiveResult(askSettings(), Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("此功能需要开启权限才可使用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        val asked = askSettings()
        // This time the permission is granted while the settings screen is in front. Even a
        // RESULT_CANCELED reply then opens the optimize screen, because the check is canWrite, not
        // the result code.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        assertTrue(Settings.System.canWrite(app))
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null)
        idle()
        // next() asserts that the optimize screen was the one started.
        next(a, XTOptimizeBatteryActivity::class.java)
    }

    @Test
    fun aRefusalIsRememberedAndThenOnlyToasts() {
        val a = home()
        a.tap(R.id.rl_dcycjc)
        (dialog() as XTSettingPermissionDialog).tap(R.id.tv_refuse)
        // Refusing closes the dialog and is remembered, so the next tap skips the dialog and only
        // toasts.
        assertNull(dialog())
        a.tap(R.id.rl_dcycjc)
        assertNull(dialog())
        assertEquals("请到设置-应用-权限管理中开启修改系统设置权限", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun brainTeasersPageOnLoadMoreAndShowTheTappedAnswer() {
        val a = home()
        val list = a.games()
        assertEquals("什么东西越洗越脏？", list.row(0).text(R.id.tv_content))
        val refresh = a.view<SmartRefreshLayout>(R.id.refreshLayout)
        // Runs two seconds of main-looper time so SmartRefreshLayout finishes its load-more state
        // before the next call.
        val settle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        // Pages of 5, 5 and 2 take the list to 10 and then 12 rows.
        for (size in listOf(10, 12)) {
            // autoLoadMore returns true only while more pages may follow.
            assertTrue(refresh.autoLoadMore())
            settle()
            waitUntil("page up to $size") { list.adapter!!.itemCount == size }
            settle()
        }
        assertEquals("什么瓜不能吃？", list.row(5).text(R.id.tv_content))
        assertFalse("a short page ends load-more", refresh.autoLoadMore())

        // Revealing the answer on row 6 changes only that row, and row 5 keeps its button text.
        list.row(6).findViewById<View>(R.id.tv_answer).performClick()
        idle()
        assertEquals("风车", list.row(6).text(R.id.tv_answer))
        assertEquals("查看答案", list.row(5).text(R.id.tv_answer))
    }

    @Test
    fun aServerThatCannotBeTrustedIsANetworkErrorToast() = untrustedServer {
        val a = launchMain().get()
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "请检查网络是否连接!" }
        // The failed request leaves the teaser list empty.
        assertEquals(0, a.games().adapter!!.itemCount)
    }

    @Test
    fun updateDialogShowsTheNewerVersionFromTheStart() {
        val a = home()
        val update = dialog() as XTNewVersionDialog
        // The dialog names the version from the update reply.
        assertEquals("发现新版本 V2.1.0", update.findViewById<TextView>(R.id.tv_version).text.toString())
        update.tap(R.id.tv_update)
        val open = shadowOf(a).nextStartedActivity
        // Update hands the download address from the reply to an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://app-api.backend.example/download/app-release.apk", open.dataString)
        update.tap(R.id.tv_later)
        // Later only closes the dialog.
        assertFalse(update.isShowing)
    }

    @Test
    fun aVersionIsNewerOnlyWhenANumberIsHigher() {
        // Parts compare as numbers, not text, so 1.2.10 beats 1.2.9 and 1.9 does not beat 1.10. A
        // missing part acts like 0, so moving from 1.0 to 1.0.1 is an update but moving from 1.0.0
        // to 1.0 is not.
        assertTrue(isUpdata("1.0.0", "2.1.0"))
        assertTrue(isUpdata("1.2.9", "1.2.10"))
        assertTrue(isUpdata("1.0", "1.0.1"))
        assertFalse(isUpdata("1.0.0", "1.0.0"))
        assertFalse(isUpdata("1.0.0", "1.0"))
        assertFalse(isUpdata("2.1.0", "1.9.9"))
        assertFalse(isUpdata("1.10", "1.9"))
    }
}
