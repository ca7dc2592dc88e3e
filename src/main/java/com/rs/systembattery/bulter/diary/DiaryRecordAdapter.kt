/*
 * Binds each DiaryRecord to one list row: day number, month with weekday, shortened text, and
 * icons for weather, feeling and background. For weather, feeling or background left null, the row
 * falls back to the sunny icon, the happy icon or the first background image.
 */
package com.rs.systembattery.bulter.diary

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.util.DateUtils

class DiaryRecordAdapter : BaseQuickAdapter<DiaryRecord, BaseViewHolder>(R.layout.item_diary_record) {
    override fun convert(helper: BaseViewHolder, item: DiaryRecord) {
        // Index 2 of the date array is the day.
        helper.setText(R.id.tv_day,item.date!![2].toString());
        // Shows "/" and the month, then the weekday that DateUtils works out from year, month and
        // day.
        helper.setText(R.id.tv_month_week,"/${item.date!![1]} ${DateUtils.getWeek(item.date!![0],item.date!![1],item.date!![2])}");

        // long content is cut to its first 12 characters
        if(item.content!!.length>12){
            // A 15-character text shows its first 12 characters followed by "..."; a 12-character
            // text shows whole.
            helper.setText(R.id.tv_content,item.content!!.substring(0,12)+"...");
        }else{
            helper.setText(R.id.tv_content,item.content);
        }
        // Without a weather choice the row shows the first weather icon labelled sunny.
        if(item.weather!=null){
            helper.setImageResource(R.id.iv_weather,item.weather!!.iconRes);
            helper.setText(R.id.tv_weather,item.weather!!.name);
        }else{
            helper.setImageResource(R.id.iv_weather,R.mipmap.icon_weather_1);
            helper.setText(R.id.tv_weather,"晴天");
        }
        // Without a feeling the row shows the fourth feeling icon labelled happy.
        if(item.feel!=null){
            helper.setImageResource(R.id.iv_feel,item.feel!!.iconRes);
            helper.setText(R.id.tv_feel,item.feel!!.name);
        }else{
            helper.setImageResource(R.id.iv_feel,R.mipmap.icon_feel_4);
            helper.setText(R.id.tv_feel,"幸福");
        }
        // Without a background choice the first background image is used.
        if(item.bgImage!=null){
            helper.setImageResource(R.id.iv_bg,item.bgImage!!.iconRes)
        }else{
            helper.setImageResource(R.id.iv_bg,R.mipmap.icon_bg_1);
        }
    }
}
