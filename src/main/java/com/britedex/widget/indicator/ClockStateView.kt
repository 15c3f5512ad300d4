/*
 * Shows a time value as formatted text under a clock image. Construction inflates the clock_state
 * layout into this view, builds the text view in code so it can take an optional theme from the
 * csTxtValStyle attribute, and constrains the image to sit above it. The time is kept in
 * milliseconds in valueMs; both timeMs and setTimeSec write it, and they refresh the text only
 * when the value actually changes.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.britedex.widget.R
import com.britedex.widget.util.ConverterUtil

class ClockStateView: LinearLayout {
    //****************************************************************************************//
    constructor(context: Context): super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int):
            super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private var llClockState: ConstraintLayout? = null
    private var txtClockValue: TextView? = null

    /**
     * Starts at -1 so that the timeMs = 0 at the end of init counts as a change and fills the text
     * once.
     */
    private var valueMs: Long = -1
    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.clock_state, this)
        llClockState = findViewById(R.id.ll_clock_state)
        val imgClockState: View = findViewById(R.id.iv_clock_state)

        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ClockStateView)

        // A missing style gives -1, which keeps the plain context; otherwise the style becomes a
        // theme for the text view.
        val contextWrapper =
            a.getResourceId(R.styleable.ClockStateView_csTxtValStyle, -1)
            .takeIf { it != -1 }
            ?.let { ContextThemeWrapper(context, it) }
            ?: context

        txtClockValue = AppCompatTextView(contextWrapper, attrs)
        with(txtClockValue!!){
            id = R.id.txt_clock_value
            gravity = Gravity.CENTER
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        // The id must be set before this point, because the image constraint below refers to
        // R.id.txt_clock_value.
        llClockState?.addView(txtClockValue, 0)

        with(imgClockState.layoutParams as ConstraintLayout.LayoutParams){
            if(a.hasValue(R.styleable.ClockStateView_csImgClockMargin)){
                val margin = a.getDimensionPixelSize(R.styleable.ClockStateView_csImgClockMargin, 0)
                // The bottom margin stays 0 so the image sits directly on the text.
                setMargins(margin, margin, margin, 0)
            }
            bottomToTop = R.id.txt_clock_value
            // With height 0, the constraints decide the image height instead of its content.
            height = 0
            imgClockState.layoutParams = this
        }

        a.recycle()

        timeMs = 0
    }

    private fun getTimeStr(): String =
        ConverterUtil.formatTimeMsSimple(timeMs, true)

    private fun updateTimeValue() {
        txtClockValue?.text = getTimeStr()
    }

    var timeMs: Long
        get() = valueMs
        set(value) {
            if(valueMs == value) return
            valueMs = value
            updateTimeValue()
        }

    fun setTimeSec(valueSeconds: Double) {
        // Seconds are rounded to whole milliseconds, so 1.5 gives 1500 and 0.0004 gives 0.
        if(valueMs == Math.round(valueSeconds*1000)) return
        valueMs = Math.round(valueSeconds*1000)
        updateTimeValue()
    }
}
