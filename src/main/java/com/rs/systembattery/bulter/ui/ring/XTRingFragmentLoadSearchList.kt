/*
 * Extends XTRingFragment with a suspend loader that fetches one page of ring search results for
 * searchContent and shows it in the result RecyclerView. A searchFrom of 0 means a fresh search:
 * it ends the refresh spinner and replaces searchList. Any other value ends the load-more spinner
 * and appends to searchList. The page size decides whether more pages can be loaded.
 */
package com.rs.systembattery.bulter.ui.ring

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.apix.VIDEO_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.util.LogUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.UUID

suspend fun XTRingFragment.loadSearchList() {
    try {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.re_ring_sslb)
        recyclerView.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.VERTICAL,
            false
        )


        // The request sends searchFrom as px and a fixed page size of 20 as ps, and searchContent
        // must be non-null here.
        val params = HashMap<String, Any>()
        params["a"] = "YOUR_APP_ID"
        params["w"] = searchContent!!
        params["px"] = searchFrom
        params["ps"] = 20
        // Each request gets a new random UUID with the dashes removed, which is 32 hex characters.
        params["tc"] = UUID.randomUUID().toString().replace("-", "")
        val bean = XTRetrofitClient(VIDEO_URL).service.getSearchLbList(
            params
        )
        // The spinner matching the request kind is stopped before the result is checked, so it
        // ends even when the early return below is taken.
        if (searchFrom == 0) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.finishRefresh()
        } else {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.finishLoadMore()
        }
        // Only a first page with null data shows the not-found text and hides the list.
        if (searchFrom == 0 && bean.data == null) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.re_ring_sslb).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.wss).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.wss).text = "未搜索到${searchContent}铃声"
            return
        }
        LogUtils.e("get search list ${bean.data?.size}")
        bean.data?.let {
            // A short page marks the end of the results. For example, 13 rows turn load-more off,
            // while exactly 20 rows leave it on.
            if (it.size < 20) {
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.setEnableLoadMore(
                    false
                )
            } else {
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.setEnableLoadMore(
                    true
                )
            }
        }

        // A fresh search swaps in the new list. A later page appends to searchList and hands the
        // whole list back to the adapter.
        if (searchFrom == 0) {
            searchList = bean.data as MutableList<XTColumnListBean.Data>
            searchMPAdapter?.setNewInstance(
                searchList
            )
        } else {

            searchList.addAll(bean.data as MutableList<XTColumnListBean.Data>)


            searchMPAdapter?.setList(searchList)
        }

        // Both click listeners are set again after every successful load, and searchMPAdapter must
        // already exist.
        searchMPAdapter!!.setOnItemClickListener(XTSearchItemClickListener(this))
        searchMPAdapter!!.setSetListener(XTSearchBeanClickListener(this))
    } catch (e: Exception) {
        // Stopping the spinner here keeps a failed request from leaving the refresh or load-more
        // indicator running.
        if (searchFrom == 0) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.finishRefresh()
        } else {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout2)?.finishLoadMore()
        }

        toException(e)
    }
}
