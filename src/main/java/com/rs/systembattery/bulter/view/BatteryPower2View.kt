/*
 * Draws a battery-level bar: a background bitmap, then a rounded fill path whose right edge sits
 * at progress percent of the inner width. Whether progress is at least 50 picks one of two sets of
 * gradient, bitmap and band colour. setProgress clamps the value and invalidates, and onDraw
 * rebuilds every path from the sizes stored by onMeasure. A Handler loop can sweep a lighter band
 * from the fill edge toward the end: while it runs, each draw queues a tick 200 ms later, and each
 * tick advances clampedProgress and invalidates. The fields progress, clampedProgress, canvas,
 * batteryRect and unitWidth are shared by onDraw, drawLightFill and the handler.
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
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.rs.systembattery.bulter.R
import org.jetbrains.anko.runOnUiThread

class BatteryPower2View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var fillPaint: Paint = Paint()
    private var lightPaint: Paint = Paint()
    /**
     * Percent of the bar to fill, kept to the ranges set by clampProgress; it picks the colours,
     * the path shape and the handler's step size.
     */
    private var progress = 50
    private var fillWidth = 0F
    private var fillHeight = 0F
    private var cornerRadius = 0F
    private var padding = 0F

    // 宽度分100等份
    private var unitWidth = 0F

    private var viewHeight = 0F
    private var viewWidth = 0F

    /**
     * Decoded again from one of two mipmap resources on every onDraw, so it only holds a value
     * after the first draw.
     */
    private lateinit var background: Bitmap
    private lateinit var batteryRect: RectF

    init {
        cornerRadius = dpToPx(context, 12f)
        padding = dpToPx(context, 4f)
        fillPaint.color = Color.parseColor("#FF38DE64")
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        lightPaint.color = Color.parseColor("#EDF8F5")
        lightPaint.style = Paint.Style.FILL
        lightPaint.isAntiAlias = true
    }


    /**
     * Dropping queued ticks first stops an old sweep from advancing clampedProgress past the new
     * value; clampProgress then resets the band to zero width.
     */
    fun setProgress(progress: Int) {
        animHandler.removeCallbacksAndMessages(null)
        this.progress = progress
        clampProgress()
        invalidate()
    }

    /**
     * Values below 10 become 10, and 91 to 99 become 90, so a partly full bar never ends in the
     * last tenth; any other value passes unchanged. For example, 95 gives 90 and 5 gives 10.
     */
    private fun clampProgress() {
        if (progress < 10) {
            progress = 10
            clampedProgress = 10
        } else if (progress in 91..99) {
            progress = 90
            clampedProgress = 90
        } else {
            clampedProgress = progress
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measuredHeight.toFloat()
        viewWidth = measuredWidth.toFloat()
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The 50 threshold switches the gradient, the background and the band colour together; the
        // gradient runs top to bottom inside the padding.
        if (progress >= 50) {
            fillPaint.color = Color.parseColor("#FF38DE64")
            fillPaint.shader = LinearGradient(
                padding,
                padding,
                padding,
                viewHeight - padding,
                Color.parseColor("#A1FFCA"),
                Color.parseColor("#47CA9A"),
                Shader.TileMode.MIRROR
            )
            background = BitmapFactory.decodeResource(context.resources, R.mipmap.bg_battery_green)
            lightPaint.color = Color.parseColor("#EDF8F5")
        } else {
            fillPaint.color = Color.parseColor("#FF0000")
            fillPaint.shader = LinearGradient(
                padding,
                padding,
                padding,
                viewHeight - padding,
                Color.parseColor("#FF9585"),
                Color.parseColor("#FF5042"),
                Shader.TileMode.MIRROR
            )
            background = BitmapFactory.decodeResource(context.resources, R.mipmap.bg_battery_red)
            lightPaint.color = Color.parseColor("#FFEEEC")
        }
        canvas.drawBitmap(background, 0F, 0F, fillPaint)

        // Inset by padding on three sides, but the right edge stops cornerRadius short of the view
        // width.
        batteryRect = RectF(
            padding, padding, viewWidth - cornerRadius, viewHeight - padding
        )
        fillWidth = batteryRect.right - batteryRect.left
        fillHeight = batteryRect.bottom - batteryRect.top

        // One percent of the inner width: a 300 px rectangle gives 3 px per point.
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
        // Radii are capped at half the rectangle's size so opposite corners cannot overlap; a 20
        // px tall rectangle with a 36.5 px radius gets yRadius 10.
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

        // The unfilled width right of the fill; comparing it with cornerRadius decides whether the
        // fill's right end must be rounded.
        var offset = unitWidth * (100 - progress)
        if (progress == 100) {
            filletPath.rLineTo(xBias, 0f)
            // 画右下角圆角
            filletPath.rQuadTo(xRadius, 0f, xRadius, -yRadius)
            // 画直线
            filletPath.rLineTo(0f, -yBias)
            // 画右上角圆角
            filletPath.rQuadTo(0f, -yRadius, -xRadius, -yRadius)
            // 画直线
            filletPath.rLineTo(-xBias, 0f)
        } else if (offset < cornerRadius) {
            // 右侧剩余宽度小于圆角半径时，右侧圆角按剩余宽度缩小
            filletPath.rLineTo(xBias, 0f)
            // The bottom line ends xRadius short of the right edge, and a corner of xRadius minus
            // offset lands the right side exactly on the fill edge: with xRadius 36 and offset 30
            // the corner is 6 px and ends 30 px short of the edge.
            val cornerOffset = xRadius - offset
            // 画右下角圆角
            filletPath.rQuadTo(
                cornerOffset, 0f, cornerOffset, -cornerOffset
            )
            // 画直线
            filletPath.rLineTo(0f, -(fillHeight - 2 * cornerOffset))
            // 画右上角圆角
            filletPath.rQuadTo(
                0f, -cornerOffset, -cornerOffset, -cornerOffset
            )
            // 画直线
            filletPath.rLineTo(-xBias, 0f)
        } else {
            // Otherwise the right end is square. The bottom line runs from xRadius to progress
            // times unitWidth, so 50 at 3 px per point ends 150 px in. The path then rises the
            // full height and returns.
            filletPath.rLineTo(progress * unitWidth -
                    xRadius, 0f)
            filletPath.rLineTo(0f, -fillHeight)
            filletPath.rLineTo(-(progress * unitWidth -
                    xRadius), 0f)
        }
        filletPath.close()
        canvas.drawPath(filletPath, fillPaint)


        // Kept so drawLightFill, which takes no parameters, draws on this same canvas during this
        // pass.
        this.canvas = canvas
        // The sweep goes on only while animating is set and the bar is not full; otherwise queued
        // ticks are dropped, so no further redraws follow.
        if (!animating || progress >= 100) {
            animHandler.removeCallbacksAndMessages(null)
        } else {
            drawLightFill()
            animHandler.sendMessageDelayed(Message.obtain(), 200)
        }
    }


    /**
     * Draws lightPaint from progress to clampedProgress. It reuses batteryRect, unitWidth,
     * fillHeight and canvas set earlier in the same onDraw, so it only works when called from
     * there after the fill.
     */
    private fun drawLightFill() {
        var lightPath = Path()
        // When the band ends within cornerRadius of the right edge, its right side is rounded by
        // cornerRadius minus offset. For example, 3 px per point, a 36 px radius and
        // clampedProgress 95 give offset 15 and a 21 px corner; the bottom run is 21 px shorter,
        // so the band still ends at 95 percent.
        var offset = unitWidth * (100 - clampedProgress)
        if (offset < cornerRadius) {
            lightPath.moveTo(
                batteryRect.left + progress * unitWidth, batteryRect.top
            )
            lightPath.rLineTo(0f, fillHeight)
            lightPath.rLineTo((clampedProgress - progress) * unitWidth - (cornerRadius - offset), 0f)
            // 画右下角圆角
            lightPath.rQuadTo(
                cornerRadius - offset,
                0f,
                cornerRadius - offset,
                -(cornerRadius - offset)
            )
            // 画直线
            lightPath.rLineTo(0f, -(fillHeight - 2 * (cornerRadius - offset)))
            // 画右上角圆角
            lightPath.rQuadTo(
                0f,
                -(cornerRadius - offset),
                -(cornerRadius - offset),
                -(cornerRadius - offset)
            )

            lightPath.rLineTo(
                -((clampedProgress - progress) * unitWidth - (cornerRadius - offset)),
                0f
            )
        } else {
            // Farther from the end the band is a plain rectangle between the two percent
            // positions, with no width while clampedProgress equals progress.
            lightPath.moveTo(
                batteryRect.left + progress * unitWidth,
                batteryRect.top
            )
            lightPath.rLineTo(0f, fillHeight)
            lightPath.rLineTo(
                (clampedProgress - progress) * unitWidth,
                0f
            )
            lightPath.rLineTo(0f, -fillHeight)
            lightPath.rLineTo(
                -(clampedProgress - progress) * unitWidth,
                0f
            )
        }
        lightPath.close()
        canvas!!.drawPath(lightPath, lightPaint)
    }


    /**
     * Converts dp with the display density and adds 0.5 without truncating, so 12 dp at density 3
     * gives 36.5.
     */
    fun dpToPx(context: Context, value: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ) + 0.5f
    }

    /**
     * Right end of the light band in percent; it starts equal to progress and the handler raises
     * it to at most 100.
     */
    private var clampedProgress = 0

    private var canvas: Canvas? = null
    private var animating: Boolean = false
    /**
     * Built without a Looper argument, so it uses the looper of the thread that constructs the
     * view; each tick's work is passed to the UI thread.
     */
    private val animHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            context.runOnUiThread {
                // A lower charge sweeps faster: 3 points per tick below 50, 2 from 50 to 79, and 1
                // from 80 up.
                val step = when {
                    progress < 50 -> 3
                    progress in 50..79 -> 2
                    else -> 1
                }
                // On the tick after reaching 100 the band falls back to progress and the sweep
                // restarts; from 40 in steps of 3 it reaches 100 after 20 ticks, then returns to
                // 40.
                if (clampedProgress >= 100) {
                    clampedProgress = progress
                } else {
                    clampedProgress += step
                    if (clampedProgress >= 100) {
                        clampedProgress = 100
                    }
                }

                invalidate()
            }
        }
    }
}
