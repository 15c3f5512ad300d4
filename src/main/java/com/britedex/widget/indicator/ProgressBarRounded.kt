/*
 * Draws a horizontal progress bar as two round-capped stroked lines: a full-width background
 * track, with a filled segment painted over it in a two-color linear gradient. init reads the
 * colors, maximum and value from XML through the property setters, and each setter requests a
 * redraw. onDraw rebuilds both paths every frame from the current size and padding. The gradient
 * shader is cached and recreated only when the track end moves or a progress-color setter clears
 * lastWidth.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.britedex.widget.R

class ProgressBarRounded : View {
    @ColorInt
    var roundBackgroundColor = 0
        set(value) {
            field = value
            horizontalBgPaint.color = value
            postInvalidate()
        }

    @ColorInt
    var roundProgressColor = 0
        set(value) {
            field = value
            // The gradient is rebuilt with the new color on the next draw.
            lastWidth = 0f
            postInvalidate()
        }

    /**
     * End color of the gradient; like roundProgressColor, it clears lastWidth so the shader is
     * rebuilt.
     */
    var roundProgressSecondColor = 0
        set(value) {
            field = value
            lastWidth = 0f
            postInvalidate()
        }

    /**
     * The setters for progressMax and progress clamp negatives to 0, but progress above
     * progressMax is accepted here and only clamped at draw time.
     */
    var progressMax = 100f
        set(value) {
            field = Math.max(value, 0f)
            postInvalidate()
        }

    var progress = 0f
        set(value) {
            field = Math.max(value, 0f)
            postInvalidate()
        }

    //Graphic
    private var lastWidth = 0f
    private var lastHeight = 0f

    //Draw
    private val horizontalBgPath = Path()
    private val horizontalBgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val progressPath = Path()
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context?) : super(context) {
        init(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(attrs)
    }

    /**
     * Assigns the attribute values through the property setters, so the same clamping and
     * invalidation apply to XML input.
     */
    private fun init(attrs: AttributeSet?) {
        setWillNotDraw(false)

        val styleable =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.ProgressBarRounded
            )

        roundBackgroundColor =
            styleable.getColor(
                R.styleable.ProgressBarRounded_pbrBackgroundColor,
                Color.LTGRAY
            )

        roundProgressColor =
            styleable.getColor(
                R.styleable.ProgressBarRounded_pbrProgressColor,
                Color.BLUE
            )

        if (styleable.hasValue(R.styleable.ProgressBarRounded_pbrProgressSecondColor))
            roundProgressSecondColor =
                styleable.getColor(
                    R.styleable.ProgressBarRounded_pbrProgressSecondColor,
                    Color.BLUE
                )
        else {
            // Without a second color, the single progress color is split into a lighter start and
            // a darker end so the gradient stays visible.
            val progressColor = roundProgressColor

            roundProgressColor = brightColor(progressColor)
            roundProgressSecondColor = darknessColor(progressColor)
        }

        if (styleable.hasValue(R.styleable.ProgressBarRounded_pbrProgressMax))
            progressMax =
                styleable.getFloat(
                    R.styleable.ProgressBarRounded_pbrProgressMax,
                    0f
                )

        if (styleable.hasValue(R.styleable.ProgressBarRounded_pbrProgress))
            progress =
                styleable.getFloat(
                    R.styleable.ProgressBarRounded_pbrProgress,
                    0f
                )

        styleable.recycle()

        // Both paints use round caps, which give the bar its rounded ends; the stroke width is set
        // on each draw.
        horizontalBgPaint.color = roundBackgroundColor
        horizontalBgPaint.isDither = true
        horizontalBgPaint.isFilterBitmap = true
        horizontalBgPaint.strokeJoin = Paint.Join.ROUND
        horizontalBgPaint.style = Paint.Style.STROKE
        horizontalBgPaint.strokeCap = Paint.Cap.ROUND

        progressPaint.isDither = true
        progressPaint.isFilterBitmap = true
        progressPaint.strokeJoin = Paint.Join.ROUND
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val max = progressMax
        // Progress above the maximum is drawn as full; with progressMax 0, prog is 0 and no fill
        // is drawn.
        val prog = Math.min(progress, max)

        horizontalBgPath.rewind()
        progressPath.rewind()

        // Insetting both ends by half the height keeps the round caps, which reach half the stroke
        // width past each endpoint, inside the view.
        val halfHeight = 0.5f * height

        val xStart = halfHeight + paddingStart
        val yStart = halfHeight + paddingTop
        val yEnd = yStart
        val xEnd = width - paddingEnd - halfHeight

        horizontalBgPaint.strokeWidth = height.toFloat()
        horizontalBgPath.moveTo(xStart, yStart)
        horizontalBgPath.lineTo(xEnd, yEnd)

        if (prog > 0) {
            // The shader is rebuilt only when xEnd differs from the last build or a color changed.
            if (lastWidth != xEnd) {
                lastWidth = xEnd
                lastHeight = height.toFloat()

                // The gradient spans x 0 to xEnd in view coordinates, so each point of the track
                // keeps its color as progress grows.
                progressPaint.shader =
                    LinearGradient(
                        0f,
                        0f,
                        xEnd,
                        1f,
                        roundProgressColor,
                        roundProgressSecondColor,
                        Shader.TileMode.MIRROR
                    )
            }

            // The fill end is xEnd scaled by the fraction done: with xEnd 200, progress 25 and max
            // 100, xPend is 50.
            val xPend = xEnd * (prog / if (max == 0f) xEnd else max)

            progressPaint.strokeWidth = height.toFloat()
            progressPath.moveTo(xStart, yStart)
            // Clamping to xStart stops a small fraction from drawing the line leftward of the
            // start point.
            progressPath.lineTo(Math.max(xPend, xStart), yEnd)
        }

        canvas.drawPath(horizontalBgPath, horizontalBgPaint)
        canvas.drawPath(progressPath, progressPaint)
    }

    /**
     * Lowers each RGB channel by a tenth of full scale (25.5 of 255), floors it at 0, and rounds
     * by adding 0.5 before truncation; alpha is kept. A channel at 10 drops to 0.
     */
    @ColorInt
    private fun darknessColor(@ColorInt color: Int) =
        ((.5f + (Color.alpha(color) / 255f * 255f)).toInt() shl 24) or
                ((.5f + 255f * Math.max(
                    0f,
                    Color.red(color) / 255f - 0.1f
                )).toInt() shl 16) or
                ((.5f + 255f * Math.max(
                    0f,
                    Color.green(color) / 255f - 0.1f
                )).toInt() shl 8) or
                (.5f + 255f * Math.max(
                    0f,
                    Color.blue(color) / 255f - 0.1f
                )).toInt()

    /**
     * Raises each RGB channel by 25.5 of 255, capped at 255, with the same rounding; alpha is
     * kept. A channel at 240 becomes 255.
     */
    @ColorInt
    private fun brightColor(@ColorInt color: Int) =
        ((.5f + (Color.alpha(color) / 255f * 255f)).toInt() shl 24) or
                ((.5f + 255f * Math.min(
                    1f,
                    Color.red(color) / 255f + 0.1f
                )).toInt() shl 16) or
                ((.5f + 255f * Math.min(
                    1f,
                    Color.green(color) / 255f + 0.1f
                )).toInt() shl 8) or
                (.5f + 255f * Math.min(
                    1f,
                    Color.blue(color) / 255f + 0.1f
                )).toInt()
}
