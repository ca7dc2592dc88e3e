/*
 * Binds each WeatherItem's name and icon into an item_weather row, drawing the icon through the
 * iv_weather image view.
 */
package com.rs.systembattery.bulter.diary

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R

class WeatherAdapter : BaseQuickAdapter<WeatherItem, BaseViewHolder>(R.layout.item_weather)  {
    override fun convert(helper: BaseViewHolder, item: WeatherItem) {
        helper.setText(R.id.tv_name,item.name);
        helper.setImageResource(R.id.iv_weather,item.iconRes);
    }
}
