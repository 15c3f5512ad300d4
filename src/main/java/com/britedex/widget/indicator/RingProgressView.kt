/*
 * Draws a ring in two layers: a full track circle, and over it a coloured arc. In determinate mode
 * the arc starts at the top and sweeps in proportion to progress. In indeterminate mode it is a
 * 90° arc whose start angle follows the clock, and it asks for a redraw every animation frame.
 * Changing progress or mode notifies the optional listener, then invalidates.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Ring filled to [progress] of 100; while indeterminate an arc turns around it instead.
 */
class RingProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private var indeterminate = false
    var listener: RingProgressViewListener? = null

    var progress: Float = 0f
        set(value) {
            // Progress is clamped before it is stored and reported, so a value of 130 is kept,
            // reported and drawn as 100.
            field = value.coerceIn(0f, 100f)
            listener?.onProgressUpdate(field)
            invalidate()
        }

    fun setIndeterminate(indeterminate: Boolean) {
        // Setting the mode it already has does nothing, so the listener sees each mode change only
        // once.
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate
            listener?.onModeChanged(indeterminate)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is a twelfth of the smaller side, and the oval is inset by one stroke so it
        // stays inside the bounds. For example, a 120×120 view gets stroke 10 and an oval from 10
        // to 110.
        val stroke = Math.min(width, height) / 12f
        paint.strokeWidth = stroke
        rect.set(stroke, stroke, width - stroke, height - stroke)
        paint.color = 0xFFE0E0E0.toInt()
        canvas.drawOval(rect, paint)
        paint.color = 0xFFFF7A2E.toInt()
        if (indeterminate) {
            // The start angle moves one degree every 3 ms, so the arc makes a full turn in 1080
            // ms.
            canvas.drawArc(rect, (System.currentTimeMillis() / 3 % 360).toFloat(), 90f, false, paint)
            postInvalidateOnAnimation()
        } else {
            // -90° is the top of the ring, and each unit of progress adds 3.6°, so 50 draws a half
            // ring clockwise.
            canvas.drawArc(rect, -90f, progress * 3.6f, false, paint)
        }
    }
}
