/*
 * Fetches the suggested search terms and rebuilds a flow layout with one tappable text view per
 * term. Tapping a term puts it in the search box, stores it in history through searchHiUtils and
 * shows the updated history list. It then pauses playback, sets status to "flow" and starts a new
 * search. Request errors and null data are handed to toException.
 */
package com.rs.systembattery.bulter.ui.ring

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.apix.VIDEO_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.ext.setOnClick
import java.util.HashMap
import java.util.UUID

internal suspend fun XTRingFragment.loadRmSearchList() {
    try {
        val options = HashMap<String, Any>()
        options["a"] = "d5be54d3df6bddba"
        options["tc"] =  UUID.randomUUID().toString().replace("-","")

        val api = XTRetrofitClient(VIDEO_URL).service
        val resultBean: XTRmSearchBean = api.getRmSearchList(options)

        // Old views are cleared first so that repeated loads don't stack up; a null data list then
        // leaves the layout empty.
        requireView().findViewById<XTFlowLayout>(R.id.fl_jishenyiqu).removeAllViews()

        // Null data throws here, and the catch below handles it.
        val dataList = resultBean.data!!

        for (i in 0 until dataList.size) {
            // The view is inflated with no parent, so its layout params take effect only once
            // addView attaches it.
            val view = LayoutInflater.from(requireActivity())
                .inflate(
                    R.layout.mp_flow_txt,
                    null, false
                )

            val tvValue: TextView = view.findViewById(R.id.tv_value)
            tvValue.text = resultBean.data!![i]
            requireView().findViewById<XTFlowLayout>(R.id.fl_jishenyiqu).addView(view)
            tvValue.setOnClick {
                toHideSoft()
                // Each click reads data[i] with the i captured for that term, at the time of the
                // click.
                searchContent = resultBean.data!![i]
                requireView().findViewById<EditText>(R.id.ring_r).setText(Editable.Factory.getInstance().newEditable(resultBean.data!![i]))
                // The term is inserted before the history is read, so the list shown already
                // contains it.
                searchHiUtils!!.insertHistory(resultBean.data!![i])
                val historyList = searchHiUtils!!.getHistoryList()
                // An empty history hides ll_no_search_history; a non-empty history shows it.
                if (historyList.size <= 0) {
                    requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_no_search_history).visibility = View.VISIBLE
                    searchMPHistoryAdapter?.setNewInstance(historyList)
                    searchMPHistoryAdapter?.notifyDataSetChanged()
                    requireView().findViewById<RecyclerView>(R.id.re_ring_ssls).adapter = searchMPHistoryAdapter
                }
                // Playback pauses and status becomes "flow" before toRefreshSearchData runs.
                status = "flow"
                if (isPlaying()) pause()
                toRefreshSearchData()
            }
        }
    } catch (e: Exception) {
        toException(e)
    }
}
