/*
 * Lays out one month of calendar cells in rows of seven and handles single-day selection. setDates
 * rebuilds all children from a CalendarDay list. Padding days (types 0 and 2) become empty
 * placeholder views. Other days get an inflated cell with a diary marker that is shown when
 * DiaryStore has a record for that date. onMeasure makes every child the same square size, and
 * onLayout places each child by its index, so the child order must match the date order. Click
 * results go to the enclosing CalendarView, which also receives the last clicked day.
 */
package com.rs.systembattery.bulter.diary.calcore.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.app.XTMyApplication
import com.rs.systembattery.bulter.diary.DiaryStore
import com.rs.systembattery.bulter.diary.calcore.bean.CalendarAttrs
import com.rs.systembattery.bulter.diary.calcore.bean.CalendarDay
import com.rs.systembattery.bulter.diary.calcore.utils.DateConverter
import com.rs.systembattery.bulter.util.DateUtils

@SuppressLint("ViewConstructor")
class MonthView : ViewGroup {
    /**
     * Used with !! throughout setDates and setDayStyle, so setAttrsBean must be called with a
     * non-null value before setDates.
     */
    private var attrs: CalendarAttrs? = null
    /**
     * Holds the currently highlighted cell, so that the next click can reset its style.
     * updateDiaryMark acts only on diaryMarkView, the marker belonging to this cell.
     */
    private var selectedView: View? = null
    private var diaryMarkView: TextView? = null
    private var leadCount = 0
    private var trailCount = 0
    private var currentMonth = 0
    private val selectedDays = HashSet<Int>()
    private val mContext: Context get() = context

    constructor(context: Context) : this(context, null)
    constructor(mContext: Context, attrs: AttributeSet? = null) : super(mContext, attrs, 0) {
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Each date is added at its own index, which keeps the child positions equal to the list
     * positions that onLayout turns into rows and columns.
     */
    fun setDates(dates: List<CalendarDay>, currentMonth: Int) {
        if (childCount > 0)
            removeAllViews()

        leadCount = 0
        trailCount = 0
        selectedDays.clear()
        this.currentMonth = currentMonth

        var hasSelect = false

        dates.forEachIndexed { index, date ->
            when (date.type) {
                // 上个月的补位日期
                0 -> {
                    leadCount++
                    addView(View(mContext), index)
                }

                // 下个月的补位日期
                2 -> {
                    trailCount++
                    addView(View(mContext), index)
                }

                else -> {
                    // Inflated without a parent. The cell's size comes from the exact measure
                    // specs set in onMeasure.
                    val itemDate = LayoutInflater.from(mContext).inflate(R.layout.item_month_layout_diary, null)
                    itemDate.findViewById<TextView>(R.id.solar_day).text = date.solar[2].toString()

                    val diaryMarkTv = itemDate.findViewById<TextView>(R.id.tv_is_j)
                    // A record matches only when its date array equals date.solar element by
                    // element (year, month, day). The full record list is filtered once for every
                    // cell.
                    val dayRecords = DiaryStore.getDiaryRecords().filter { it.date.contentEquals(date.solar) }
                    if (dayRecords.isNotEmpty()) {
                        diaryMarkTv.visibility = View.VISIBLE
                    }


                    // 判断是否在日期范围内
                    if (date.type == 1) {
                        // The tag holds the day of the month. Cells outside the allowed range are
                        // tagged -1 instead.
                        itemDate.tag = date.solar[2]
                        //判断最小日期
                        if (attrs!!.minDate != null && DateConverter.toDays(attrs!!.minDate) > DateConverter.toDays(date.solar)) {

                            itemDate.findViewById<TextView>(R.id.solar_day).setTextColor(attrs!!.disableColor)
                            itemDate.tag = -1
                            addView(itemDate, index)

                            return@forEachIndexed
                        }
                        //判断最大日期
                        if (attrs!!.maxDate != null && DateConverter.toDays(attrs!!.maxDate) < DateConverter.toDays(date.solar)) {
                            itemDate.findViewById<TextView>(R.id.solar_day).setTextColor(attrs!!.disableColor)
                            itemDate.tag = -1
                            addView(itemDate, index)
                            return@forEachIndexed
                        }

                    }

                    // In select mode 0, hasSelect makes sure that only the first cell matching
                    // selectedDate is highlighted and remembered.
                    if (attrs!!.selectMode == 0) {
                        attrs!!.selectedDate?.let {
                            if (!hasSelect) {
                                //判断是否是被选中的天
                                if (date.type == 1
                                    && it[0] == date.solar[0]
                                    && it[1] == date.solar[1]
                                    && it[2] == date.solar[2]
                                ) {
                                    selectedView = itemDate
                                    diaryMarkView = itemDate.findViewById(R.id.tv_is_j)
                                    hasSelect = true
                                    setDayStyle(itemDate, 1, it[0], it[1], it[2])
                                }
                            }
                        }
                    }

                    itemDate.setOnClickListener { v ->
                        val lastDay = date.solar[2]
                        // This cast requires the MonthView's direct parent to be a CalendarView,
                        // or a click throws ClassCastException.
                        val parent = parent as CalendarView
                        val listener = parent.singleChooseListener
                        when (date.type) {
                            1 -> {

                                    val time = DateUtils.getTime(
                                        date.solar[0],
                                        date.solar[1],
                                        date.solar[2]
                                    )

                                // Days after the current time only show a toast. The selection and
                                // the listener are left unchanged.
                                if (time.time > DateUtils.getCurrentTime().time){
                                    Toast.makeText(XTMyApplication.getContext(), "大于当前时间不可点击", Toast.LENGTH_SHORT).show()
                                }else{
                                    //日期在范围内，则设置为选中状态，让其他改变状态
                                    if (attrs!!.selectMode == 0) {
                                        // The old cell is reset first and the new one styled
                                        // second. If the same cell is clicked again, it therefore
                                        // ends up selected.
                                        parent.setLastClickDay(lastDay)
                                        //不为null时才改状态,第一次都为null
                                        selectedView?.let {
                                            setDayStyle(it, 0, date.solar[0], date.solar[1], date.solar[2])
                                        }
                                        setDayStyle(v, 1, date.solar[0], date.solar[1], date.solar[2])
                                        selectedView = v
                                        diaryMarkView = v.findViewById(R.id.tv_is_j)
                                        listener?.onDayClick(v, date)
                                    }
                                }

                            }
                            0 -> {
                                if (attrs!!.canClickOtherMonth)
                                //上一个月的日期，将事件回调
                                    parent.setLastClickDay(lastDay)
                                parent.prevMonth()
                                listener?.onDayClick(itemDate, date)
                            }
                            2 -> {
                                if (attrs!!.canClickOtherMonth)
                                //下一个月的日期，将事件回调
                                    parent.setLastClickDay(lastDay)
                                parent.nextMonth()
                                listener?.onDayClick(itemDate, date)
                            }

                        }
                    }

                    addView(itemDate, index)
                }
            }
        }

        // Triggers a new measure and layout pass for the new set of children.
        requestLayout()
    }

    /**
     * 设置日期的样式
     *
     */
    private fun setDayStyle(itemDate: View, state: Int, year: Int, month: Int, day: Int) {
        val solarTextView = itemDate.findViewById<TextView>(R.id.solar_day)
        when (state) {
            // 未选中
            0 -> {
                solarTextView.setBackgroundResource(0)
                // An unselected cell goes back to otherMonthColor with no background drawable.
                solarTextView.setTextColor(attrs!!.otherMonthColor)
            }
            // 选中
            1 -> {
                solarTextView.setBackgroundResource(R.drawable.kk_shape_calendar_other)
                solarTextView.setTextColor(attrs!!.selectedColor)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)


        //itemDate最大宽度,一周7天
        val itemMaxWidth = widthSize / 7
        setMeasuredDimension(widthSize, heightSize)

        //选取宽高中较小的一个，保证itemDate为正方形
        val cellSize = Math.min(itemMaxWidth, heightSize / 6)

        for (x in 0 until childCount) {
            getChildAt(x).measure(MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) {
            return
        }
        val childView = getChildAt(0)
        val itemWidth = childView.measuredWidth
        val itemHeight = childView.measuredHeight
        // 每个itemDate左右两侧的间距
        val gap = (measuredWidth - itemWidth * 7) / 14
        // 只有5行时，行与行之间留出额外间距
        val rowGap = if (childCount == 35) itemHeight / 5 else 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val column = i % 7
            // Column 1 starts at 150 + 3 × 2 = 156, which is one cell width plus the gaps on both
            // sides of column 0 and the left gap of column 1.
            val left = column * itemWidth + (column * 2 + 1) * gap
            val top = i / 7 * (itemHeight + rowGap)
            child.layout(left, top, left + itemWidth, top + itemHeight)
        }
    }

    fun updateDiaryMark(position: Int, day: Int, solar: Boolean) {
        // Takes year and month from the first two values DateConverter.toSolar returns for this
        // position and pairs them with the given day. It then checks DiaryStore for a record on
        // that date.
        val solarDay = DateConverter.toSolar(position, 1900, 1)
        // If no cell has been selected, diaryMarkView is null and nothing changes.
        diaryMarkView?.apply {
            val solar = intArrayOf(solarDay[0], solarDay[1], day)
            val dayRecords = DiaryStore.getDiaryRecords().filter { it.date.contentEquals(solar) }
            if (dayRecords.isEmpty()) {
                visibility = View.INVISIBLE
            } else {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only stores the reference. Cells that already exist keep their styling until the next
     * setDates.
     */
    fun setAttrsBean(attrs: CalendarAttrs?) {
        this.attrs = attrs
    }

    companion object
}
