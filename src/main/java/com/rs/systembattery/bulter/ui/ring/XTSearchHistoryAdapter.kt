package com.rs.systembattery.bulter.ui.ring

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ext.setOnClick

/**
 * The search history words, each with a delete button.
 */
class XTSearchHistoryAdapter :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.mp_item_search_history) {

    private var mLinstener: Linstener? = null

    interface Linstener {
        fun onClick(name: String)
    }

    /**
     * Takes the history as stored (oldest first) and shows it newest first, the order the item
     * click resolves positions in.
     */
    override fun setNewInstance(list: MutableList<String>?) {
        super.setNewInstance(list?.asReversed())
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_history_name, item)
        holder.itemView.findViewById<TextView>(R.id.tv_history_delete).setOnClick {
            mLinstener?.onClick(item)
        }
    }

    fun setDeleteListener(mLinstener: Linstener?) {
        this.mLinstener = mLinstener
    }
}
