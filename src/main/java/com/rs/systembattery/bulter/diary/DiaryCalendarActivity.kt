/*
 * Shows a month calendar with the diary entries of one selected day in a list below it.
 * selectedDate starts as today's [year, month, day] and changes when a day is tapped; each change
 * calls loadRecords, which filters DiaryStore's records to that day and fills the adapter. The add
 * button and list taps open WriteDiaryActivity with this activity as its StatusListener, so a save
 * comes back through onStatusChanged, which reloads the list and redraws the calendar. The header
 * text follows the calendar page through the pager listener, not selectedDate.
 */
package com.rs.systembattery.bulter.diary

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.diary.calcore.bean.CalendarDay
import com.rs.systembattery.bulter.diary.calcore.utils.DateConverter
import com.rs.systembattery.bulter.diary.calcore.listener.DayClickListener
import com.rs.systembattery.bulter.diary.calcore.listener.OnPagerChangeListener
import com.rs.systembattery.bulter.diary.calcore.view.CalendarView
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.SJMmkvUtil
import com.rs.systembattery.bulter.util.SJRxUtils
import com.rs.systembattery.bulter.util.SJStatusBarUtil

/**
 * Implements StatusListener so WriteDiaryActivity can report changes back to this screen.
 */
class DiaryCalendarActivity:XTBaseActivity(),StatusListener{
    private var adapter: DiaryRecordAdapter?=null;
    /**
     * Array of year, month and day at indexes 0, 1 and 2, as the header and calendar strings read
     * it; the add button, initData and loadRecords all read this shared value.
     */
    private var selectedDate:IntArray?= DateConverter.today();
    /**
     * The selected day's records, in the same order as the adapter's items, so a tapped position
     * indexes straight into this list; it stays null until the first loadRecords.
     */
    private var records:List<DiaryRecord>?=null;
    override fun setLayoutId(): Int {
        return R.layout.activity_diary_calendar;
    }

    override fun initView(savedInstanceState: Bundle?) {
        SJStatusBarUtil.setPaddingSmart(this,findViewById<RelativeLayout>(R.id.rl_calendar_top));
        SJStatusBarUtil.darkMode(this,true);
        SJMmkvUtil.set("isFirst2",true);
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() };
        val leftView=findViewById<ImageView>(R.id.iv_left)
        // Pages the calendar back one month; the month header is updated by the pager listener set
        // in initData.
        SJRxUtils.doubleClick(leftView,object :SJRxUtils.OnEvent{
            override fun onEventClick() {
                findViewById<CalendarView>(R.id.calendarView).previous();
            }
        })
        val rightView=findViewById<ImageView>(R.id.iv_right)
        SJRxUtils.doubleClick(rightView,object :SJRxUtils.OnEvent{
            override fun onEventClick() {
                findViewById<CalendarView>(R.id.calendarView).next();
            }
        })
        val addView=findViewById<ImageView>(R.id.iv_add)
        SJRxUtils.doubleClick(addView,object :SJRxUtils.OnEvent{
            override fun onEventClick() {
                // With 5 or more entries already on the selected day, a toast says at most 5
                // diaries fit in one day and no editor opens; a null list passes this check.
                if(records!=null&&records!!.size>=5){
                    Toast.makeText(this@DiaryCalendarActivity,"同一天内，最多可写5篇日记",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new record carries only selectedDate, so the entry is saved under the day
                // shown in the calendar.
                WriteDiaryActivity.start(this@DiaryCalendarActivity, DiaryRecord(date = selectedDate),this@DiaryCalendarActivity);
            }
        })
        // Vertical scrolling is turned off, so the list never scrolls by itself.
        val layoutManager= object : LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false){
            override fun canScrollVertically(): Boolean {
                return false;
            }
        }
        findViewById<RecyclerView>(R.id.rcv_diary).layoutManager=layoutManager;
        adapter=DiaryRecordAdapter();
        findViewById<RecyclerView>(R.id.rcv_diary).adapter=adapter;
        // The position is used as an index into records, which holds the list the adapter was last
        // given.
        adapter?.setOnItemClickListener { _, _, position ->
            WriteDiaryActivity.start(this, records!!.get(position),this);
        }
    }

    override fun initData() {
        // Header shows the year and month of selectedDate with their Chinese unit characters.
        findViewById<TextView>(R.id.tv_solar).text="${selectedDate!![0]}年${selectedDate!![1]}月";
        // The calendar takes the month as "year.month" and the selected day as "year.month.day",
        // both built from the same array; update applies both.
        findViewById<CalendarView>(R.id.calendarView)
                .setMonth("${selectedDate!![0]}.${selectedDate!![1]}")
                .selectDay("${selectedDate!![0]}.${selectedDate!![1]}.${selectedDate!![2]}")
                .update();
        // Loads today's entries once before any tap happens.
        loadRecords();
        findViewById<CalendarView>(R.id.calendarView)
                .setOnSingleChooseListener(object : DayClickListener {
                    override fun onDayClick(v: View, info: CalendarDay) {
                        // The tapped day's solar array replaces selectedDate, and loadRecords
                        // matches it against stored dates by content.
                        selectedDate=info.solar;
                        loadRecords();

                    }
                });
        findViewById<CalendarView>(R.id.calendarView)
                .setOnPagerChangeListener(object : OnPagerChangeListener {
                    override fun onPagerChanged(position: Int, date: IntArray?) {
                        Log.e("position", position.toString())
                        // Uses the page's own date, so the header can show a month other than the
                        // one holding selectedDate.
                        findViewById<TextView>(R.id.tv_solar).text="${date!![0]}年${date[1]}月";
                    }
                });
    }

    // shows the diaries written on the selected day
    private fun loadRecords() {
        val all: List<DiaryRecord> = DiaryStore.getDiaryRecords()
        // contentEquals compares the arrays element by element, so a stored record matches even
        // though its date is a different array instance.
        records= all.filter { it.date.contentEquals(selectedDate!!) }
        // With no entries the list is hidden and the adapter keeps its old items.
        if(records!!.isNotEmpty()){
            findViewById<RecyclerView>(R.id.rcv_diary).visibility= View.VISIBLE;
            adapter?.setNewInstance(records as MutableList<DiaryRecord>)
        }else{
            findViewById<RecyclerView>(R.id.rcv_diary).visibility= View.GONE;
        }

    }

    /**
     * Called after the editor changes a diary: reloads the day's list and redraws the calendar.
     */
    override fun onStatusChanged(status: String) {
        loadRecords();
        findViewById<CalendarView>(R.id.calendarView).refresh();
    }
}
