/*
 * Each page is a MonthView built from DateConverter.monthDays for its month, and every page shares
 * one CalendarAttrs, so a selected day set here shows on each page built afterwards. setMonth()
 * and selectDay() only store values; update() installs a fresh adapter and jumps to the stored
 * month without animation. A page change reports that page's [year, month] to the pager listener.
 * previous() and next() move one page, and refresh() rebuilds the pages because getItemPosition
 * returns POSITION_NONE.
 */
package com.rs.systembattery.bulter.diary.calcore.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.rs.systembattery.bulter.diary.calcore.bean.CalendarAttrs
import com.rs.systembattery.bulter.diary.calcore.listener.DayClickListener
import com.rs.systembattery.bulter.diary.calcore.listener.OnPagerChangeListener
import com.rs.systembattery.bulter.diary.calcore.utils.DateConverter

/**
 * A pager of MonthView pages, one per month from 1900-01 to 2100-12: position = (year - 1900) * 12
 * + month - 1. Set the month (and the selected day), then call update().
 */
class CalendarView(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private val calendarAttrs = CalendarAttrs()
    /**
     * Starts as today's [year, month, day]; only the first two entries are read.
     */
    private var month = DateConverter.today()
    private var pagerChangeListener: OnPagerChangeListener? = null

    var singleChooseListener: DayClickListener? = null
        private set

    init {
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // With start month 1, position 13 gives months 13, so year 1900 + 1 = 1901 and
                // month 13 % 12 + 1 = 2.
                pagerChangeListener?.onPagerChanged(position, DateConverter.toSolar(position, START_YEAR, 1))
            }
        })
    }

    /** "year.month": the month update() shows. */
    fun setMonth(date: String): CalendarView {
        // A string without a dot or with a part that is not a number throws here.
        month = date.split(".").map { it.toInt() }.toIntArray()
        return this
    }

    /** "year.month.day": the day shown selected. */
    fun selectDay(date: String): CalendarView {
        calendarAttrs.selectedDate = date.split(".").map { it.toInt() }.toIntArray()
        return this
    }

    fun update() {
        // A new adapter each time, so every page is built again from the current attrs.
        adapter = MonthAdapter()
        // The inverse of toSolar: [1901, 1] gives (1901 - 1900) * 12 + 1 - 1 = 12.
        setCurrentItem((month[0] - START_YEAR) * 12 + month[1] - 1, false)
    }

    fun previous() {
        // ViewPager clamps the index, so on the first or last month this stays put.
        currentItem -= 1
    }

    fun next() {
        currentItem += 1
    }

    fun prevMonth() = previous()

    fun nextMonth() = next()

    /** Builds the pages again, so that their diary marks are read anew. */
    fun refresh() {
        // Rebuilds every page because getItemPosition returns POSITION_NONE, so no live page is
        // kept.
        adapter?.notifyDataSetChanged()
    }

    fun setOnSingleChooseListener(listener: DayClickListener) {
        singleChooseListener = listener
    }

    fun setOnPagerChangeListener(listener: OnPagerChangeListener) {
        pagerChangeListener = listener
    }

    /** The day tapped on the current page becomes the selected day. */
    fun setLastClickDay(day: Int) {
        // The month of the page now shown; day is used as given.
        val date = DateConverter.toSolar(currentItem, START_YEAR, 1)
        calendarAttrs.selectedDate = intArrayOf(date[0], date[1], day)
    }

    /** Without a fixed height the pager is 6/7 of its width high: six rows of square day cells. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // A width of 700 gives a height of 600: six rows of 100.
            heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 6 / 7, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    private inner class MonthAdapter : PagerAdapter() {
        /**
         * 201 years of 12 months: 2412 pages.
         */
        override fun getCount() = (END_YEAR - START_YEAR + 1) * 12

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val date = DateConverter.toSolar(position, START_YEAR, 1)
            val view = MonthView(context)
            view.setAttrsBean(calendarAttrs)
            view.setDates(DateConverter.monthDays(date[0], date[1]), date[1])
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getItemPosition(obj: Any) = PagerAdapter.POSITION_NONE
    }

    companion object {
        private const val START_YEAR = 1900
        private const val END_YEAR = 2100
    }
}
