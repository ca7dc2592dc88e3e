/*
 * Shows a dialog with six fixed background images in a three-column grid, and turns a tap into a
 * callback. init wires the close icon, the grid and the adapter, and the adapter is filled with
 * imageList itself. Tapping a cell sends the BgImage at that position to the registered listener
 * and then dismisses the dialog. Both animation hooks return null, so the base dialog gets no
 * AnimatorSet to play.
 */
package com.rs.systembattery.bulter.diary

import android.animation.AnimatorSet
import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.dlog.XTBaseDialog

class BgPickDialog(private val activity: Activity) : XTBaseDialog(activity) {

    override fun setEnterAnim(): AnimatorSet? {
        return enterAnimNone()
    }

    override fun setExitAnim(): AnimatorSet? {
        return exitAnimNone()
    }

    override fun init() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        findViewById<RecyclerView>(R.id.rcv_image).layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

        adapter = ImageAdapter()
        findViewById<RecyclerView>(R.id.rcv_image).adapter = adapter
        // The adapter shows imageList directly, so a clicked position is also an index into
        // imageList.
        adapter?.setNewInstance(imageList)

        adapter?.setOnItemClickListener(object: OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // If no listener has been set, the tap is not reported, but the dialog still
                // closes.
                listener?.onBgPick(imageList[position])
                dismiss()
            }
        })
    }

    private var adapter: ImageAdapter? = null
    override fun getContentViewId(): Int {
        return R.layout.dialog_add_bg
    }

    override fun setWidthScale(): Float {
        return 0.8F
    }

    /**
     * The order here is the order of the grid cells, and also the order that click positions index
     * into.
     */
    private val imageList = arrayListOf(
        BgImage(R.mipmap.icon_bg_1),
        BgImage(R.mipmap.icon_bg_2),
        BgImage(R.mipmap.icon_bg_3),
        BgImage(R.mipmap.icon_bg_4),
        BgImage(R.mipmap.icon_bg_5),
        BgImage(R.mipmap.icon_bg_6),
    )

    /**
     * The setter is private, so outside callers can only assign the listener through
     * setOnBgPickListener.
     */
    var listener: OnBgPickListener? = null
        private set

    fun setOnBgPickListener(lisenter: OnBgPickListener) {
        listener = lisenter
    }

    // 不使用进入动画
    protected fun enterAnimNone(): Nothing? {
        // Nothing? can only hold null, so this always means the dialog has no enter animation.
        return null
    }

    // 不使用退出动画
    protected fun exitAnimNone(): Nothing? {
        return null
    }

    interface OnBgPickListener {
        fun onBgPick(image: BgImage)
    }
}
