/*
 * Binds each BgImage to a grid cell by showing its drawable in the cell's image view.
 */
package com.rs.systembattery.bulter.diary

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R

/**
 * One cell per background image in BgPickDialog's grid.
 */
class ImageAdapter : BaseQuickAdapter<BgImage, BaseViewHolder>(R.layout.item_bg_image) {
    override fun convert(holder: BaseViewHolder, item: BgImage) {
        // iconRes is a drawable id, so it is set straight as the image.
        holder.setImageResource(R.id.iv_image, item.iconRes)
    }
}
