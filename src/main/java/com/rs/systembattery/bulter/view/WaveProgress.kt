/*
 * Draws a round gauge: a background disc, then a second-coloured fill clipped to that disc and
 * rising from its bottom edge. Both setters store the number and call invalidate, so the next
 * onDraw uses it. Width or height, whichever is smaller, sets the diameter.
 */
package com.rs.systembattery.bulter.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A circle filled from the bottom up to value / maxValue, with a flat top edge.
 */
class WaveProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circle = Path()
    private var value = 0f
    private var maxValue = 100f

    fun setValue(value: Float) {
        this.value = value
        invalidate()
    }

    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = min(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        paint.color = Color.parseColor("#4F6A84")
        canvas.drawCircle(cx, cy, r, paint)

        // The fraction is clamped to 0..1. A zero or negative maxValue shows no fill, and a value
        // of 150 out of 100 fills the disc completely.
        val fraction = if (maxValue > 0) (value / maxValue).coerceIn(0f, 1f) else 0f
        circle.reset()
        circle.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        paint.color = Color.parseColor("#2DBE7E")
        // The top edge is cy + r - 2r·fraction. With r 50 and fraction 0.25, the fill covers the
        // lowest 25 pixels of the 100-pixel disc, and the clip rounds its corners.
        canvas.drawRect(cx - r, cy + r - 2 * r * fraction, cx + r, cy + r, paint)
        canvas.restore()
    }
}
