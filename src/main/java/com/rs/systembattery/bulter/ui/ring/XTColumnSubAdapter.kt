/*
 * Binds each column tab from XTColumnSutBean, colouring its name and showing its underline
 * according to the item's selected flag.
 */
package com.rs.systembattery.bulter.ui.ring

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R

/**
 * The column tabs. The selected one is green and underlined.
 */
class XTColumnSubAdapter :
    BaseQuickAdapter<XTColumnSutBean.Data.Col, BaseViewHolder>(R.layout.mp_item_column_sub) {

    /**
     * Selection is read only from the item, so after isSelected changes the owner must notify the
     * adapter before the rows redraw.
     */
    override fun convert(holder: BaseViewHolder, item: XTColumnSutBean.Data.Col) {
        holder.setText(R.id.tv_sub_name, item.name)
        holder.setTextColor(
            R.id.tv_sub_name,
            ContextCompat.getColor(context, if (item.isSelected) R.color.colorAccent else R.color.color333333)
        )
        holder.setVisible(R.id.v_sub_line, item.isSelected)
    }
}
