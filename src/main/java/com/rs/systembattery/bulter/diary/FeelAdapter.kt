/*
 * Binds each FeelItem's name and icon into a row of the item_weather layout, the same layout the
 * weather list uses.
 */
package com.rs.systembattery.bulter.diary

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R

class FeelAdapter : BaseQuickAdapter<FeelItem, BaseViewHolder>(R.layout.item_weather)  {
    override fun convert(helper: BaseViewHolder, item: FeelItem) {
        helper.setText(R.id.tv_name,item.name);
        helper.setImageResource(R.id.iv_weather,item.iconRes);
    }
}
