/*
 * The record and listener come in through companion fields that start() sets before the screen
 * opens, and initData() fills the date, text, weather, mood and background from them. Weather and
 * mood are each a row of choices whose chosen index lives in weatherPos or feelPos; a tap updates
 * the index and the marks, and rows laid out later read the index again. save() copies the choices
 * into that same record object and hands it to DiaryStore.
 */
package com.rs.systembattery.bulter.diary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.DateUtils
import com.rs.systembattery.bulter.util.SJStatusBarUtil
import com.rs.systembattery.bulter.util.SJToastUtils

/**
 * Writes a new diary (record.id == 0) or edits a stored one: text, weather, mood and background.
 * Saving stores it, tells the listener and closes.
 */
class WriteDiaryActivity : XTBaseActivity() {
    private val weatherList = listOf(
        WeatherItem(R.mipmap.icon_weather_1, "晴天"),
        WeatherItem(R.mipmap.icon_weather_2, "多云"),
        WeatherItem(R.mipmap.icon_weather_3, "下雨"),
        WeatherItem(R.mipmap.icon_weather_4, "下雪"),
    )
    private val feelList = listOf(
        FeelItem(R.mipmap.icon_feel_1, "开心"),
        FeelItem(R.mipmap.icon_feel_2, "平静"),
        FeelItem(R.mipmap.icon_feel_3, "难过"),
        FeelItem(R.mipmap.icon_feel_4, "幸福"),
    )
    // the choices start as the record's, or as the defaults DiaryRecordAdapter shows (晴天, 幸福)
    private var weatherPos = 0
    private var feelPos = 3
    /**
     * Null while no background is chosen; initData() then shows icon_bg_1, and save() stores the
     * null as it is.
     */
    private var bgImage: BgImage? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_write_diary
    }

    override fun initView(savedInstanceState: Bundle?) {
        SJStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_write_top))
        SJStatusBarUtil.darkMode(this, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_bg).setOnClickListener {
            // A new dialog on each tap; its pick replaces both the background shown and the one
            // save() will store.
            val dialog = BgPickDialog(this)
            dialog.setOnBgPickListener(object : BgPickDialog.OnBgPickListener {
                override fun onBgPick(image: BgImage) {
                    bgImage = image
                    findViewById<ImageView>(R.id.iv_diary_bg).setImageResource(image.iconRes)
                }
            })
            dialog.show()
        }
        // a second tap can't store twice: the first save gives a new record its id
        findViewById<TextView>(R.id.tv_save).setOnClickListener { save() }
    }

    override fun initData() {
        // start() must have run first: a missing record or date throws here.
        val date = record!!.date!!
        // [Y, M, D] is shown as Y年M月D日 followed by DateUtils.getWeek's text for that day.
        findViewById<TextView>(R.id.tv_date).text = "${date[0]}年${date[1]}月${date[2]}日 ${DateUtils.getWeek(date[0], date[1], date[2])}"
        findViewById<EditText>(R.id.et_content).setText(record!!.content)
        // Matched by name, because the record's items are separate objects from the ones in these
        // lists.
        record!!.weather?.let { w -> weatherPos = weatherList.indexOfFirst { it.name == w.name } }
        record!!.feel?.let { f -> feelPos = feelList.indexOfFirst { it.name == f.name } }
        bgImage = record!!.bgImage
        findViewById<ImageView>(R.id.iv_diary_bg).setImageResource(bgImage?.iconRes ?: R.mipmap.icon_bg_1)

        // Each row gets its own adapter over a copy of the list; the two lambdas read and write
        // the position field, so taps and later layouts share one value.
        showChoices(R.id.rcv_weather, WeatherAdapter().apply { setNewInstance(weatherList.toMutableList()) },
            { weatherPos }) { weatherPos = it }
        showChoices(R.id.rcv_feel, FeelAdapter().apply { setNewInstance(feelList.toMutableList()) },
            { feelPos }) { feelPos = it }
    }

    /**
     * Shows a choice list in one row; a tap chooses that row. Each row laid out gets its mark from
     * chosen().
     */
    private fun showChoices(id: Int, adapter: BaseQuickAdapter<*, *>, chosen: () -> Int, choose: (Int) -> Unit) {
        val view = findViewById<RecyclerView>(id)
        view.layoutManager = GridLayoutManager(this, 4)
        view.adapter = adapter
        // The choice is stored first, then the attached rows are marked; rows attached later are
        // marked by the listener below.
        adapter.setOnItemClickListener { _, _, position ->
            choose(position)
            markChoice(view, position)
        }
        // Rows attach only once the adapter lays them out, so this gives each row its first mark
        // from chosen().
        view.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(child: View) {
                child.isSelected = view.getChildAdapterPosition(child) == chosen()
            }

            override fun onChildViewDetachedFromWindow(child: View) {}
        })
    }

    /** Marks the row at position as the chosen one (its selected background), the others not. */
    private fun markChoice(view: RecyclerView, position: Int) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            child.isSelected = view.getChildAdapterPosition(child) == position
        }
    }

    private fun save() {
        // Trimmed, so text of only spaces counts as empty and is refused with a toast.
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        if (content.isEmpty()) {
            SJToastUtils.showShort("请先写点内容")
            return
        }
        val diary = record!!
        // Read before DiaryStore.save, which gives a new record its id and would turn "add" into
        // "edit".
        val status = if (diary.id == 0) "add" else "edit"
        diary.content = content
        diary.weather = weatherList[weatherPos]
        diary.feel = feelList[feelPos]
        diary.bgImage = bgImage
        // The record is the caller's own object, so the caller sees the new id and fields in
        // place.
        DiaryStore.save(diary)
        listener?.onStatusChanged(status)
        finish()
    }

    companion object {
        // held here for the screen, since neither can go through an Intent
        private var record: DiaryRecord? = null
        private var listener: StatusListener? = null

        /**
         * Stores both, then opens the screen, which reads them in initData() and save().
         */
        fun start(activity: Activity, record: DiaryRecord, listener: StatusListener) {
            this.record = record
            this.listener = listener
            activity.startActivity(Intent(activity, WriteDiaryActivity::class.java))
        }
    }
}
