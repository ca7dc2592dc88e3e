/*
 * Handles taps on search-result rows. A tap on the row already playing in search mode (type 1)
 * pauses it and clears every isPlaying flag in searchList. Any other tap switches to type 1, plays
 * that row's audiourl and flags only the items with the same id. It also clears all flags in
 * columnList, so that list shows nothing playing.
 */
package com.rs.systembattery.bulter.ui.ring

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

class XTSearchItemClickListener(private val fragment: XTRingFragment) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {

        // For example, if row 3 is tapped twice, the first tap plays it and the second, while it
        // still plays, pauses it.
        if (fragment.isPlaying() && fragment.type == 1 && fragment.mSearchPosition == i) {
            fragment.pause()
            for (bean: XTColumnListBean.Data in fragment.searchList) {
                bean.isPlaying = false
            }
            fragment.searchMPAdapter?.notifyDataSetChanged()
        } else {
            fragment.type = 1
            fragment.play(fragment.searchList[i].audiourl)
            for (bean: XTColumnListBean.Data in fragment.searchList) {
                // Items are matched by id, so every entry that shares the tapped id is marked as
                // playing.
                bean.isPlaying = bean.id==fragment.searchList[i].id
            }
            fragment.searchMPAdapter?.notifyDataSetChanged()
            for (bean: XTColumnListBean.Data in fragment.columnList) {
                bean.isPlaying = false
            }
            fragment.columnMPListAdapter?.notifyDataSetChanged()
        }
        // The tapped index is recorded in both branches, so the next tap on the same row can pause
        // it.
        fragment.mSearchPosition = i
    }
}
