/*
 * Binds search-result rows for ring items, shows a playing or ranked state for each row, and wires
 * the two buttons in each row. The "set ring" button forwards the clicked item to a listener that
 * the owner registers through setSetListener. The other button opens a web page for that item's
 * id.
 */
package com.rs.systembattery.bulter.ui.ring

import android.graphics.Color
import android.text.TextUtils
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ext.setOnClick
import com.rs.systembattery.bulter.ui.web.XTWebHelper

open class XTSearchAdapter :
    BaseQuickAdapter<XTColumnListBean.Data, BaseViewHolder>(R.layout.mp_item_column_list) {

    /**
     * The listener stays null until setSetListener is called, and taps on the set button are
     * ignored until then.
     */
    private var mLinstener: Linstener? = null
    interface Linstener {
        fun onClick(item: XTColumnListBean.Data)
    }



    override fun convert(holder: BaseViewHolder, item: XTColumnListBean.Data) {
        // An empty title or aword empties the view, so a reused row shows none of the previous item's text.
        if (!TextUtils.isEmpty(item.title)) {
            holder.setText(R.id.iv_close_ti, item.title)
        } else {
            holder.setText(R.id.iv_close_ti, "")
        }
        if (!TextUtils.isEmpty(item.aword)) {
            holder.setText(R.id.iv_close_aw, item.aword)
        } else {
            holder.setText(R.id.iv_close_aw, "")
        }
        // A playing row hides its rank number and shows the playing image and the two play
        // indicators in place of it.
        if (item.isPlaying) {
            holder.setGone(R.id.iv_close_t, true)
            holder.setVisible(R.id.iv_close_im, true)
            holder.setImageResource(R.id.iv_close_im, R.mipmap.iv_audio_playing)

            holder.setTextColor(R.id.iv_close_ti, Color.parseColor("#333333"))

            holder.setVisible(R.id.iv_play_ti, true)
            holder.setVisible(R.id.iv_play_icon, true)

        } else {

            // An idle row clears the image and shows a one-based rank. For example, adapter
            // position 0 shows "1" and position 4 shows "5".
            holder.setTextColor(R.id.iv_close_ti, Color.parseColor("#333333"))
            holder.setImageResource(R.id.iv_close_im, 0)
            holder.setGone(R.id.iv_close_im, true)
            holder.setVisible(R.id.iv_close_t, true)
            holder.setText(R.id.iv_close_t, "${holder.position + 1}")

            holder.setGone(R.id.iv_play_ti, true)
            holder.setGone(R.id.iv_play_icon, true)

        }
        // The button opens a web page whose query parameter carries this item's id.
        holder.itemView.findViewById<TextView>(R.id.tv_set_cl).setOnClick {
            XTWebHelper.showWeb(
                context,
                "https://iring.diyring.cc/friend/YOUR_FRIEND_ID?wno=" + item.id,
                "szcl"
            )
        }
        // The bound item is captured, so the listener receives the data of the row that was
        // tapped.
        holder.itemView.findViewById<TextView>(R.id.tv_set_ls).setOnClick {
            if (mLinstener != null) {
                mLinstener?.onClick(item)
            }
        }

    }
    fun setSetListener(mLinstener: Linstener?) {
        this.mLinstener = mLinstener
    }

}
