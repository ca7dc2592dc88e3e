/*
 * Shows the current charge level as text and in a battery view, plus a seven-column grid of this
 * month's days for XTChargingHistoryAdapter. initView sets the grid layout manager. initData reads
 * the battery broadcast, then builds the day list from a calendar moved to the first of the month.
 */
package com.rs.systembattery.bulter.ui.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.adapter.XTChargingHistoryAdapter
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.batteryPercent
import com.rs.systembattery.bulter.util.batteryState
import com.rs.systembattery.bulter.view.BatteryPower3View
import java.util.Calendar

/**
 * 充电记录: the level now and this month's days, the days with charging marked.
 */
class XTChargingHistoryActivity : XTBaseActivity() {

    override fun setLayoutId(): Int = R.layout.zh_activity_charging_history

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rcv_history).layoutManager = GridLayoutManager(this, 7)
    }

    override fun initData() {
        val battery = batteryState()
        val level = battery?.batteryPercent()
        // With no broadcast the text shows "--" and the battery view keeps its progress.
        findViewById<TextView>(R.id.tv_level).text = if (level == null) "--" else "$level%"
        level?.let { findViewById<BatteryPower3View>(R.id.bp_history).setProgress(it) }

        val calendar = Calendar.getInstance()
        // Moving to day 1 gives the weekday the month starts on, and the year and month stay the
        // same.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        findViewById<TextView>(R.id.tv_month).text =
            "${calendar.get(Calendar.YEAR)}年${calendar.get(Calendar.MONTH) + 1}月"
        // -1 for each blank cell before day 1 (weeks start on Sunday), then the days of the month.
        val days = MutableList(calendar.get(Calendar.DAY_OF_WEEK) - 1) { -1 }
        // For example, a month that starts on a Wednesday (DAY_OF_WEEK 4) with 30 days gives three
        // -1 cells and then 1 to 30, which is 33 items.
        days.addAll(1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        val adapter = XTChargingHistoryAdapter()
        findViewById<RecyclerView>(R.id.rcv_history).adapter = adapter
        adapter.setNewInstance(days)
    }
}
