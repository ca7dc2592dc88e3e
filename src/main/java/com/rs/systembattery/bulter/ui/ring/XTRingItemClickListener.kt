package com.rs.systembattery.bulter.ui.ring

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

class XTRingItemClickListener(private val fragment: XTRingFragment) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
        // Tapping the playing column row pauses and clears all playing flags; any other row plays its
        // audio and flags only items with its id.
        if (fragment.isPlaying() && fragment.type == 0 && fragment.mPosition == i) {
            fragment.pause()
            for (data in fragment.columnList) {
                data.setPlaying(false)
            }
            fragment.columnMPListAdapter?.notifyDataSetChanged()
        } else {
            fragment.type = 0
            fragment.play(fragment.columnList[i].audiourl)

            for (data in fragment.columnList) {
                data.setPlaying(data.id == fragment.columnList[i].id)
            }
            fragment.columnMPListAdapter?.notifyDataSetChanged()
        }
        // Updated in both branches, so a second tap on the same row pauses it.
        fragment.mPosition = i
    }
}
