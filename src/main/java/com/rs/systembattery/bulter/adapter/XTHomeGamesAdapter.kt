/*
 * Lists BrainsBean items, each with a clickable answer view. Only the row whose position was last
 * passed to addClick shows its answer. Every other row shows a placeholder label in that view.
 */
package com.rs.systembattery.bulter.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.bean.BrainsBean

class XTHomeGamesAdapter : BaseQuickAdapter<BrainsBean, BaseViewHolder>(R.layout.item_home_games) {

    /**
     * Adapter position of the row that shows its answer; -1 means no row does.
     */
    private var mPosition : Int = -1

    init {
        addChildClickViewIds(R.id.tv_answer)
    }

    override fun convert(holder: BaseViewHolder, item: BrainsBean) {
        holder.setText(R.id.tv_content,item.content)

        if(mPosition == holder.adapterPosition){
            holder.setText(R.id.tv_answer,item.answer)
        } else {
            holder.setText(R.id.tv_answer,"查看答案")
        }
    }

    fun addClick(position: Int) {
        // The row that showed the answer until now is redrawn too, so it hides it again.
        if (mPosition != -1) notifyItemChanged(mPosition)
        mPosition = position
        notifyItemChanged(position)
    }
}
