/*
 * Exercises the diary tab, its calendar screen and the write screen end to end, plus the
 * DateConverter arithmetic that lays out calendar pages. Diaries are saved either through the UI
 * or straight into DiaryStore before launch. Calendar day cells are found through the tags that
 * DateConverter.monthDays predicts for a month page, so a change to page layout or cell tags
 * breaks day().
 */
package com.rs.systembattery.bulter.diary

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.diary.calcore.utils.DateConverter
import com.rs.systembattery.bulter.diary.calcore.view.CalendarView
import com.rs.systembattery.bulter.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DiaryTest : AppTest() {

    @Test
    fun addsADiaryForTodayFromTheTabAndEditsIt() {
        val main = launchMain()
        val tab = main.get()
        tab.view<View>(R.id.ll_one).performClick()
        idle()
        assertEquals(View.VISIBLE, tab.view<View>(R.id.tv_empty).visibility)
        val cal = openCalendar(tab)
        // MainActivity is paused while the calendar sits on top. It is resumed at the end so the
        // tab reloads its list.
        main.pause()
        // today() gives year, month as shown in the header, and day of month.
        val (y, m, d) = DateConverter.today()
        assertEquals("${y}年${m}月", cal.view<TextView>(R.id.tv_solar).text.toString())

        cal.view<View>(R.id.iv_add).performClick()
        idle()
        val write = next(cal, WriteDiaryActivity::class.java).get()
        write.view<View>(R.id.tv_save).performClick()
        // Saving with no content only toasts and leaves the write screen open.
        assertEquals("请先写点内容", ShadowToast.getTextOfLatestToast())
        assertFalse(write.isFinishing)
        write.view<EditText>(R.id.et_content).setText("今天去公园散步，看到了很多花")
        // Items are chosen by row position. The asserts below expect weather row 2 to read 下雨,
        // feel row 0 to read 开心, and background image row 2 to be icon_bg_3.
        write.view<RecyclerView>(R.id.rcv_weather).row(2).performClick()
        write.view<RecyclerView>(R.id.rcv_feel).row(0).performClick()
        write.view<View>(R.id.tv_bg).performClick()
        idle()
        dialog()!!.findViewById<RecyclerView>(R.id.rcv_image).row(2).performClick()
        idle()
        // Picking a background also closes the dialog.
        assertNull(dialog())
        write.view<View>(R.id.tv_save).performClick()
        idle()
        assertTrue(write.isFinishing)

        var row = cal.view<RecyclerView>(R.id.rcv_diary).row(0)
        // The list shows the content cut after 12 characters, followed by "...".
        assertEquals(listOf("今天去公园散步，看到了很...", "下雨", "开心"), texts(row))
        assertEquals(R.mipmap.icon_bg_3, shadowOf(row.findViewById<ImageView>(R.id.iv_bg).drawable).createdFromResId)
        // tv_is_j on a calendar cell marks that day as having at least one diary.
        assertEquals(View.VISIBLE, cal.day(y, m, d).findViewById<View>(R.id.tv_is_j).visibility)

        row.performClick()
        idle()
        val edit = next(cal, WriteDiaryActivity::class.java).get()
        // Opening a saved row prefills the write screen, including its weather selection.
        assertTrue(edit.view<RecyclerView>(R.id.rcv_weather).row(2).isSelected)
        edit.view<EditText>(R.id.et_content).setText("改过了")
        edit.view<View>(R.id.tv_save).performClick()
        idle()
        row = cal.view<RecyclerView>(R.id.rcv_diary).row(0)
        assertEquals(listOf("改过了", "下雨", "开心"), texts(row))
        // Saving an opened diary replaces it rather than adding one, so the day still has a single
        // row.
        assertEquals(1, cal.view<RecyclerView>(R.id.rcv_diary).adapter!!.itemCount)

        cal.view<View>(R.id.iv_back).performClick()
        main.resume()
        idle()
        val list = tab.view<RecyclerView>(R.id.rcv_diary_list)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf("改过了", "下雨", "开心"), texts(list.row(0)))
        // Back on the resumed tab, the list holds the edited diary and the empty notice is gone.
        assertEquals(View.GONE, tab.view<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun calendarPagesMonthsRefusesFutureDaysAndASixthDiary() {
        val today = DateConverter.today()
        val (y, m) = today
        // toSolar takes a running month index, year·12 + (month − 1). For month 1 of year Y, m − 2
        // gives index Y·12 − 1, which is month 12 of year Y − 1. On the same basis, m gives the
        // following month, rolling into the next year after month 12.
        val prev = DateConverter.toSolar(y * 12 + m - 2, 0, 1)
        val next = DateConverter.toSolar(y * 12 + m, 0, 1)
        DiaryStore.save(DiaryRecord(date = today, content = "今天"))
        // Five diaries on the first day of the previous month fill that day to its limit.
        repeat(5) { DiaryStore.save(DiaryRecord(date = intArrayOf(prev[0], prev[1], 1), content = "旧$it")) }
        val tab = launchMain().get()
        tab.view<View>(R.id.ll_one).performClick()
        idle()
        val list = tab.view<RecyclerView>(R.id.rcv_diary_list)
        // The tab lists all six diaries, with today's first.
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals("今天", list.row(0).findViewById<TextView>(R.id.tv_content).text.toString())

        var cal = openCalendar(tab)
        cal.view<View>(R.id.iv_right).performClick()
        idle()
        assertEquals("${next[0]}年${next[1]}月", cal.view<TextView>(R.id.tv_solar).text.toString())
        // Tapping a day after today only toasts, and the calendar keeps its diary list visible.
        cal.day(next[0], next[1], 1).performClick()
        idle()
        assertEquals("大于当前时间不可点击", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, cal.view<View>(R.id.rcv_diary).visibility)
        // Reopening the calendar starts it again on the current month, so one left arrow lands on
        // the previous month.
        cal.view<View>(R.id.iv_back).performClick()

        cal = openCalendar(tab)
        cal.view<View>(R.id.iv_left).performClick()
        idle()
        assertEquals("${prev[0]}年${prev[1]}月", cal.view<TextView>(R.id.tv_solar).text.toString())
        val mark = { day: Int -> cal.day(prev[0], prev[1], day).findViewById<View>(R.id.tv_is_j).visibility }
        // Only day 1 of that month has diaries, so only its cell is marked.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(mark(1), mark(2)))
        cal.day(prev[0], prev[1], 1).performClick()
        idle()
        val rows = cal.view<RecyclerView>(R.id.rcv_diary)
        assertEquals(5, rows.adapter!!.itemCount)
        // The day's diaries are listed in the order they were saved, so 旧0 comes first.
        assertEquals("旧0", rows.row(0).findViewById<TextView>(R.id.tv_content).text.toString())
        cal.view<View>(R.id.iv_add).performClick()
        idle()
        // A sixth diary on a full day is refused with a toast, and no write screen is started.
        assertEquals("同一天内，最多可写5篇日记", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(cal).nextStartedActivity)
    }

    @Test
    fun monthPagesPadToWholeWeeksAndDaysCountInOrder() {
        // February 2024 starts on a Thursday: 4 days of January, 29 days, then March 1 and 2
        val feb = DateConverter.monthDays(2024, 2)
        // Cell types are 0 for padding from the previous month, 1 for a day of the month, and 2
        // for padding from the next month. Weeks start on Sunday, which is why a Thursday start
        // needs four leading cells.
        assertEquals(List(4) { 0 } + List(29) { 1 } + List(2) { 2 }, feb.map { it.type })
        assertArrayEquals(intArrayOf(2024, 1, 28), feb.first().solar)
        // Index 32 is the last real day: 4 padding cells plus 28 more days put the 29th at
        // position 4 + 28.
        assertArrayEquals(intArrayOf(2024, 2, 29), feb[32].solar)
        assertArrayEquals(intArrayOf(2024, 3, 2), feb.last().solar)
        // June 2024 starts on a Saturday and needs six weeks; February 2015 fills four from a Sunday
        assertEquals(List(6) { 0 } + List(30) { 1 } + List(6) { 2 }, DateConverter.monthDays(2024, 6).map { it.type })
        assertEquals(List(28) { 1 }, DateConverter.monthDays(2015, 2).map { it.type })

        val days = listOf(intArrayOf(2023, 12, 31), intArrayOf(2024, 1, 1), intArrayOf(2024, 2, 29), intArrayOf(2024, 3, 1))
            .map { DateConverter.toDays(it) }
        // toDays gives a running day count. The gaps of 1, 59 and 1 show that the year boundary,
        // the leap day (31 + 28 days from the first of January to the 29th of February) and the
        // month change are all counted.
        assertEquals(listOf(1, 59, 1), days.zipWithNext { a, b -> b - a })
        // With a base year of 1900, index 124·12 + 11 gives year 1900 + 124 and month 11 + 1 = 12.
        // The quotient is added to the base year and the remainder plus one is the month.
        assertArrayEquals(intArrayOf(2024, 12), DateConverter.toSolar(124 * 12 + 11, 1900, 1))
    }

    private fun openCalendar(tab: MainActivity): DiaryCalendarActivity {
        tab.view<View>(R.id.tv_calendar).performClick()
        // next() takes the activity MainActivity started most recently, so this must follow the
        // click directly.
        return next(tab, DiaryCalendarActivity::class.java).get()
    }

    private fun texts(row: View) = listOf(R.id.tv_content, R.id.tv_weather, R.id.tv_feel)
        .map { row.findViewById<TextView>(it).text.toString() }

    /** A day cell of the calendar's page for [y, m], the page known by its cells' tags (the days, blank padding). */
    private fun DiaryCalendarActivity.day(y: Int, m: Int, d: Int): View {
        // Expected tags are the day number for real days and null for padding cells.
        val cells = DateConverter.monthDays(y, m).map { if (it.type == 1) it.solar[2] else null }
        val pager = view<CalendarView>(R.id.calendarView)
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup }
            .single { p -> (0 until p.childCount).map { p.getChildAt(it).tag } == cells }
        // A cell's index matches its tag's index, so the padding ahead of day 1 is skipped.
        return page.getChildAt(cells.indexOf(d))
    }
}
