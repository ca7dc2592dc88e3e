/*
 * Loads one page of column items for the ring fragment and feeds it to the fragment's refresh
 * layout and list adapter. The offset in `from` picks the mode: zero is a refresh that replaces
 * the list, anything else is a load-more that appends. Success and failure both close the matching
 * refresh or load-more indicator, and errors go to toException.
 */
package com.rs.systembattery.bulter.ui.ring

import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.apix.VIDEO_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.HashMap
import java.util.UUID

internal suspend fun XTRingFragment.loadColumnList() {
    try {
        val options = HashMap<String, Any>()
        options["a"] = "d5be54d3df6bddba"

        // If subId is null, the !! throws here, and the catch below ends the indicator and reports
        // the error.
        options.put("id",subId!!)
        // px sends the offset and ps the page size of 20, which must match the 20 in the page-full
        // check below.
        options.put("px",from)
        options.put("ps",20)


        // A fresh 32-character hex token goes with every request, since the dashes are stripped
        // from the random UUID.
        options["tc"] =  UUID.randomUUID().toString().replace("-","")

        val api = XTRetrofitClient(VIDEO_URL).service
        val resultBean: XTColumnListBean = api.getColumnList(options)

        // The indicator is finished before data is checked, so it stops even when data is null.
        if (from == 0) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh();
        } else {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore();
        }

        // Null data returns early, which leaves the list, the adapter and the load-more state as
        // they were.
        val dataList = resultBean.data ?: return
        // A page shorter than 20 makes the flag passed to setEnableLoadMore false; a full page makes it true.
        if (dataList.size < 20) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(false)
        } else {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(true)
        }
        if (from == 0) {
            // A refresh replaces the list reference with the received list, and later pages addAll
            // into that same list.
            columnList = dataList
            columnMPListAdapter?.setNewInstance(columnList)
        } else {
            columnList.addAll(dataList)
            columnMPListAdapter?.setList(columnList)
        }

        // Listeners are set again after every load that has data; if the adapter is null, the !!
        // throws into the catch.
        columnMPListAdapter!!.setOnItemClickListener(
            XTRingItemClickListener(
                this
            )
        )
        columnMPListAdapter!!.setSetListener(
            XTRingColumnClickListener(
                this
            )
        )

    } catch (e: Exception) {
        if (from == 0) {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh();
        } else {
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore();
        }

        toException(e)
    }
}
