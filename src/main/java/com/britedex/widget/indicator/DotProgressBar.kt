/*
 * Draws three dots across the view's width and lights one of them, picked from the wall clock in
 * 300 ms steps. It schedules another draw 300 ms later while the view is visible, so the lit dot
 * walks left to right and wraps around.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Three dots lit one after another while the view is shown.
 */
class DotProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The lit index is the clock time in 300 ms ticks, modulo three. For example, 1 000 750 ms
        // gives tick 3335, and 3335 % 3 = 2, so the third dot is lit.
        val lit = (System.currentTimeMillis() / 300 % DOTS).toInt()
        val step = width / DOTS.toFloat()
        // Each dot sits at the centre of its own third of the width. Its radius is a third of the
        // smaller of that slot and the height, so for a 90×20 view the step is 30 and the radius
        // is about 6.7.
        val radius = Math.min(step, height.toFloat()) / 3
        for (i in 0 until DOTS) {
            paint.color = if (i == lit) Color.WHITE else Color.GRAY
            canvas.drawCircle(step * (i + 0.5f), height / 2f, radius, paint)
        }
        // Only the view's own visibility is checked. After it stops being VISIBLE the redraw loop
        // ends until something else draws the view again.
        if (visibility == VISIBLE) {
            postInvalidateDelayed(300)
        }
    }

    companion object {
        private const val DOTS = 3
    }
}
