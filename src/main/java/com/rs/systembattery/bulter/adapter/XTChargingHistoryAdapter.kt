/*
 * Binds one calendar-style cell per Int item. An item of -1 gives an empty cell. Any other value
 * is shown as a day number. When SJChargingHistoryUtils.isCharging reports that day, the number
 * takes the accent color and the charging icon is shown. Otherwise the number takes the plain text
 * color and the icon is hidden.
 */
package com.rs.systembattery.bulter.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.util.SJChargingHistoryUtils

class XTChargingHistoryAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.zh_item_charg_history){
    override fun convert(holder: BaseViewHolder, item: Int) {
        // -1 marks a blank cell: it is cleared, as a recycled view may still show a day.
        if (item == -1) {
            holder.setText(R.id.tv_day,"")
            holder.getView<ImageView>(R.id.iv_is_charging).visibility = View.INVISIBLE
            return
        }

        holder.setText(R.id.tv_day,item.toString())
        // Both branches set the text color and the icon visibility, because a recycled holder may
        // still carry the other state from an earlier day.
        if(SJChargingHistoryUtils.isCharging(item)){
            holder.setTextColor(R.id.tv_day,context.resources.getColor(R.color.colorAccent))
            holder.getView<ImageView>(R.id.iv_is_charging).visibility = View.VISIBLE
        }else{
            holder.setTextColor(R.id.tv_day,context.resources.getColor(R.color.color333333))
            holder.getView<ImageView>(R.id.iv_is_charging).visibility = View.INVISIBLE
        }
    }
}
