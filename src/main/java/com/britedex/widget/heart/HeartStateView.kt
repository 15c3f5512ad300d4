/*
 * Shows a pulse reading as a number and a unit label over a heart image, and tints the lower heart
 * image with a colour chosen from where the reading falls between pulseValueMin and pulseValueMax.
 * Construction inflates the heart layout into this LinearLayout, then builds both text views in
 * code and adds them to the inflated ConstraintLayout. setPulseValue clamps and shows the value,
 * and both it and setColorStep recompute the tint through updateHeartBottom, which reads
 * pulseValue, the two bounds and colorStep.
 */
package com.britedex.widget.heart

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.britedex.widget.R
import com.britedex.widget.util.ImageUtil

class HeartStateView : LinearLayout {

    private var llHeartState: ConstraintLayout? = null
    private var ivHeartBottom: ImageView? = null
    private var ivHeartTop: ImageView? = null
    private var txtPulseValue: TextView? = null
    private var txtPulseTitle: TextView? = null
    /**
     * Starts at 0, so the setPulseValue(60.0) made during construction is not skipped by its
     * equality check.
     */
    private var pulseValue = 0
    /**
     * Changing either bound does not recolour the heart by itself; the new range takes effect on
     * the next setPulseValue or setColorStep call.
     */
    var pulseValueMin = 0
    var pulseValueMax = 200
    /**
     * Start and end tint colours; if only one is set, updateHeartBottom uses it alone.
     */
    private val colorStep: Array<Int?> = arrayOfNulls(2)
    private val argbEvaluator = ArgbEvaluator()

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // initTxt depends on this layout having been inflated, because it adds the text views to
        // llHeartState and constrains them to iv_heart_top.
        inflate(context, R.layout.heart_state, this)

        ivHeartBottom = findViewById(R.id.iv_heart_bottom)
        ivHeartTop = findViewById(R.id.iv_heart_top)
        llHeartState = findViewById(R.id.ll_heart_state)
        initTxt(context, attrs)
    }

    @SuppressLint("SetTextI18n")
    private fun initTxt(context: Context, attrs: AttributeSet?) {
        val theme = context.obtainStyledAttributes(attrs, R.styleable.HeartStateView)
        val marginEnd = context.resources.getDimensionPixelSize(R.dimen.sizeNanoNormal)
        val bottomMargin = context.resources.getDimensionPixelSize(R.dimen.sizeMSNormal)

        // -1 is the fallback when the attribute is absent; otherwise the style is layered onto the
        // text view's context theme.
        var styleAttr = theme.getResourceId(R.styleable.HeartStateView_hsTxtValStyle, -1)
        val valueContext = if (styleAttr != -1)
            ContextThemeWrapper(context, styleAttr)
        else
            context
        // The widget's own AttributeSet is passed on, so the text view also reads the XML
        // attributes written for this widget.
        txtPulseValue = AppCompatTextView(valueContext, attrs)
        txtPulseValue?.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // A width of 0 with start and end constrained to the top heart makes the text span that
        // image's width, centred over it.
        val lpValue = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        lpValue.startToStart = R.id.iv_heart_top
        lpValue.endToEnd = R.id.iv_heart_top
        lpValue.topToTop = R.id.iv_heart_top
        lpValue.bottomToBottom = R.id.iv_heart_top
        lpValue.marginEnd = marginEnd
        lpValue.bottomMargin = bottomMargin
        txtPulseValue!!.layoutParams = lpValue
        // The id must be set before the unit label's topToBottom constraint below refers to it.
        txtPulseValue!!.id = R.id.txt_heart_value
        llHeartState!!.addView(txtPulseValue)

        styleAttr = theme.getResourceId(R.styleable.HeartStateView_hsTxtUnitStyle, -1)
        val unitContext = if (styleAttr != -1)
            ContextThemeWrapper(context, styleAttr)
        else
            context
        txtPulseTitle = AppCompatTextView(unitContext, attrs)
        val lpUnit = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        lpUnit.startToStart = R.id.iv_heart_top
        lpUnit.endToEnd = R.id.iv_heart_top
        lpUnit.topToBottom = txtPulseValue!!.id
        txtPulseTitle!!.layoutParams = lpUnit
        if (theme.hasValue(R.styleable.HeartStateView_hsTxtUnit)) {
            txtPulseTitle!!.text = theme.getString(R.styleable.HeartStateView_hsTxtUnit)
        } else {
            txtPulseTitle!!.text = "BPM"
        }
        llHeartState!!.addView(txtPulseTitle)
        setPulseValue(60.0)
        theme.recycle()
    }

    private fun updateHeartBottom() {
        val color = if (colorStep[0] != null && colorStep[1] != null) {
            // Example: min 0, max 200 and pulse 150 give position 0.75; pulse 250 gives 1.25,
            // capped to 1. A range of zero or less uses position 0 instead of dividing.
            val range = (pulseValueMax - pulseValueMin).toFloat()
            var position: Float = if (range <= 0) {
                0f
            } else {
                (pulseValue - pulseValueMin) * 1 / range
            }
            if (position > 1f) {
                position = 1f
            }
            argbEvaluator.evaluate(position, colorStep[0], colorStep[1]) as Int
        } else if (colorStep[0] != null) {
            colorStep[0]
        } else if (colorStep[1] != null) {
            colorStep[1]
        } else {
            null
        }

        ImageUtil.setTintDrawable(ivHeartBottom!!.drawable, color)
    }

    fun setPulseValue(value: Double) {
        // Compares with the stored integer, so 60.5 after 60 still runs and is truncated to 60
        // again.
        if (value == pulseValue.toDouble()) {
            return
        }
        // Out-of-range input is clamped to the nearer end, e.g. 350 becomes 300 and -5 becomes 0;
        // in-range values are truncated toward zero.
        pulseValue = if (value in 0.0..300.0) {
            value.toInt()
        } else {
            if (value < 0) {
                0
            } else {
                300
            }
        }

        txtPulseValue!!.text = pulseValue.toString()
        updateHeartBottom()
    }

    fun setColorStep(from: Int?, to: Int?) {
        colorStep[0] = from
        colorStep[1] = to
        updateHeartBottom()
    }
}
