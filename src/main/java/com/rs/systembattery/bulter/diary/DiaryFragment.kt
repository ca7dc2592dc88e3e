package com.rs.systembattery.bulter.diary

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.diary.calcore.utils.DateConverter
import com.rs.systembattery.bulter.ui.base.XTBaseFragment

/**
 * The diary tab: every diary written, the latest day first, and the way into the calendar where
 * diaries are added. Tapping a diary opens it for editing. The list loads again whenever the tab
 * is shown.
 */
class DiaryFragment : XTBaseFragment(), StatusListener {
    private val adapter = DiaryRecordAdapter()

    override fun setLayoutResId(): Int {
        return R.layout.fragment_diary
    }

    override fun initView() {
        val listView = requireView().findViewById<RecyclerView>(R.id.rcv_diary_list)
        listView.layoutManager = LinearLayoutManager(requireContext())
        listView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            WriteDiaryActivity.start(requireActivity(), adapter.data[position], this)
        }
        requireView().findViewById<TextView>(R.id.tv_calendar).setOnClickListener {
            startActivity(Intent(requireContext(), DiaryCalendarActivity::class.java))
        }
    }

    // the list loads in onResume, which follows
    override fun initData() {}

    override fun onResume() {
        super.onResume()
        loadRecords()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            loadRecords()
        }
    }

    override fun onStatusChanged(status: String) {
        loadRecords()
    }

    private fun loadRecords() {
        val records = DiaryStore.getDiaryRecords()
            .sortedWith(compareByDescending<DiaryRecord> { DateConverter.toDays(it.date) }.thenByDescending { it.id })
        adapter.setNewInstance(records.toMutableList())
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
    }
}
