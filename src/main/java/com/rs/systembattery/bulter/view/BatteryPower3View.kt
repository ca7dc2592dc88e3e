/*
 * Draws a static battery-level bar with no animation: a background bitmap decoded once at
 * construction, a rounded fill with a fixed vertical gradient up to progress percent, and a band
 * in lightPaint over the rest. setProgress clamps the value and invalidates. onDraw then
 * recomputes the rectangle, radii and both paths from the sizes stored by onMeasure.
 */
package com.rs.systembattery.bulter.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.rs.systembattery.bulter.R

class BatteryPower3View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var fillPaint: Paint = Paint()
    private var lightPaint: Paint = Paint()
    private var progress = 50
    private var fillWidth = 0F
    private var fillHeight = 0F
    private var cornerRadius = 0F
    private var padding = 0F

    private var viewHeight = 0F
    private var viewWidth = 0F

    private var unitWidth = 0f
    private lateinit var background: Bitmap
    private lateinit var batteryRect: RectF

    init {
        cornerRadius = dpToPx(context, 12f)
        padding = dpToPx(context, 4f)
        fillPaint.color = Color.parseColor("#FF00ff")
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        lightPaint.color = Color.parseColor("#44FFFFFF")
        lightPaint.style = Paint.Style.FILL
        lightPaint.isAntiAlias = true

        // Decoded once here, so every draw reuses the same bitmap whatever the progress.
        background = BitmapFactory.decodeResource(context.resources, R.mipmap.iv_history_dc)
    }


    /**
     * Below 10 becomes 10, and 91 to 99 become 90, so a partly full bar always leaves at least a
     * tenth unfilled; any other value is stored as given.
     */
    fun setProgress(progress: Int) {
        if (progress < 10) {
            this.progress = 10
        } else if (progress in 91..99) {
            this.progress = 90
        } else {
            this.progress = progress
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measuredHeight.toFloat()
        viewWidth = measuredWidth.toFloat()
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Drawn first at the view origin so the fill and band paint over it.
        canvas.drawBitmap(background, 0F, 0F, fillPaint)

        // Inset by padding except on the right, which stops cornerRadius short of the view width.
        batteryRect = RectF(
            padding, padding, viewWidth - cornerRadius, viewHeight - padding
        )
        fillPaint.shader = LinearGradient(
            padding,
            padding,
            padding,
            viewHeight - padding,
            Color.parseColor("#F1F5FF"),
            Color.parseColor("#D8FDFF"),
            Shader.TileMode.MIRROR
        )
        fillWidth = batteryRect.right - batteryRect.left
        fillHeight = batteryRect.bottom - batteryRect.top

        // One percent of the inner width, the unit both paths are measured in.
        unitWidth = fillWidth / 100

        // 画圆角矩形
        var xRadius = cornerRadius
        var yRadius = cornerRadius
        var filletPath = Path()

        if (xRadius < 0) {
            xRadius = 0f
        }
        if (yRadius < 0) {
            yRadius = 0f
        }
        // Capped at half the width and height so the two corners on one side cannot overlap.
        if (xRadius > fillWidth / 2) {
            xRadius = fillWidth / 2f
        }
        if (yRadius > fillHeight / 2) {
            yRadius = fillHeight / 2f
        }
        // 由于圆角占用了宽高的一部分，需要对对应的宽高进行补偿
        val xBias = fillWidth - 2 * xRadius
        val yBias = fillHeight - 2 * yRadius

        // 初始坐标
        filletPath.moveTo(batteryRect.left + xRadius, batteryRect.top)
        // 画左上角圆角
        filletPath.rQuadTo(-xRadius, 0f, -xRadius, yRadius)
        // 画直线
        filletPath.rLineTo(0f, yBias)
        // 画左下角圆角
        filletPath.rQuadTo(0f, yRadius, xRadius, yRadius)

        // Below full, the fill's right end is square at progress times unitWidth, so 60 at 3 px
        // per point ends 180 px in; only exactly 100 gets rounded right corners.
        if (progress != 100) {
            filletPath.rLineTo(
                progress * unitWidth - xRadius, 0f
            )
            filletPath.rLineTo(0f, -fillHeight)
            filletPath.rLineTo(
                -(progress * unitWidth - xRadius),
                0f
            )
        } else if (progress == 100) {
            filletPath.rLineTo(xBias, 0f)
            // 画右下角圆角
            filletPath.rQuadTo(xRadius, 0f, xRadius, -yRadius)
            // 画直线
            filletPath.rLineTo(0f, -yBias)
            // 画右上角圆角
            filletPath.rQuadTo(0f, -yRadius, -xRadius, -yRadius)
            // 画直线
            filletPath.rLineTo(-xBias, 0f)
        }
        filletPath.close()
        canvas.drawPath(filletPath, fillPaint)

        var lightPath = Path()

        // The band runs from the fill edge to the right end and is rounded with the fill's
        // radii, the horizontal one no wider than the band. For example, 3px per point and
        // progress 60 give a 120px band; at 100 it has no width.
        val bandRadius = minOf(xRadius, (100 - progress) * unitWidth)
        lightPath.moveTo(
            batteryRect.left + progress * unitWidth, batteryRect.top
        )
        lightPath.rLineTo(0f, fillHeight)
        // Stops bandRadius short of the right end so the next corner lands on it. At progress 90
        // with 3 px per point the band is 30 px, so a 36 px xRadius is cut to 30 and this run has
        // zero length; the vertical radius stays yRadius.
        lightPath.rLineTo((100 - progress) * unitWidth - bandRadius, 0f)
        // 画右下角圆角
        lightPath.rQuadTo(
            bandRadius, 0f, bandRadius, -yRadius
        )
        // 画直线
        lightPath.rLineTo(0f, -(fillHeight - 2 * yRadius))
        // 画右上角圆角
        lightPath.rQuadTo(
            0f, -yRadius, -bandRadius, -yRadius
        )
        lightPath.rLineTo(
            -((100 - progress) * unitWidth - bandRadius),
            0f
        )
        lightPath.close()
        // Drawn after the fill, and because the band starts where the fill ends, the two never
        // overlap.
        canvas.drawPath(lightPath, lightPaint)
    }


    /**
     * Density times dp plus 0.5 without truncating, so 4 dp at density 2 gives 8.5.
     */
    fun dpToPx(context: Context, value: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics
        ) + 0.5f
    }
}
