/*
 * onCreate sets the subclass's layout, a transparent window background and a width of
 * setWidthScale() times the screen width (0.8 unless overridden), then calls init(). onStart plays
 * the enter animation on the window's decor view, and dismiss() holds back the real dismissal
 * until the exit animation ends.
 */
package com.rs.systembattery.bulter.dlog

import android.animation.AnimatorSet
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.rs.systembattery.bulter.R

/**
 * A dialog of getContentViewId(), setWidthScale() of the screen wide, with the enter and exit
 * animations played on its content when they are set.
 */
abstract class XTBaseDialog(context: Context) : Dialog(context, R.style.XTDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        // Transparent, so only the layout's own shape shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.attributes = window?.attributes?.apply {
            width = (context.resources.displayMetrics.widthPixels * setWidthScale()).toInt()
        }
        init()
    }

    override fun onStart() {
        super.onStart()
        setEnterAnim()?.apply { setTarget(window?.decorView) }?.start()
    }

    override fun dismiss() {
        val exit = setExitAnim()
        if (exit == null) {
            super.dismiss()
            return
        }
        exit.setTarget(window?.decorView)
        exit.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                // Calls Dialog.dismiss directly; calling this dismiss() would start the exit
                // animation again.
                super@XTBaseDialog.dismiss()
            }
        })
        exit.start()
    }

    open fun setEnterAnim(): AnimatorSet? = null

    open fun setExitAnim(): AnimatorSet? = null

    open fun setWidthScale(): Float = 0.8f

    abstract fun getContentViewId(): Int

    abstract fun init()
}
