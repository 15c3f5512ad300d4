/*
 * Builds a compound view that puts a title text at the top start, a value text stretched to the
 * end beside it, and a ColoredIndicator filling the height below the title. init reads the styled
 * attributes once, builds and constrains the three children, applies the optional indicator
 * settings, then adds them. Most public methods forward to the indicator. Position and format
 * changes go through updateValue, which posts updValUi to write the formatted indicator position
 * into the value text.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.britedex.widget.R

import java.text.DecimalFormat

class GradientBarIndicator : ConstraintLayout {
    
    private var indicator: ColoredIndicator? = null
    private var txtTitle: TextView? = null
    private var txtValue: TextView? = null
    /**
     * The "#" pattern prints no fraction digits, so a position of 42.6 is shown as "43".
     */
    private var formatValue: DecimalFormat? = DecimalFormat("#")
    
    // Shows the formatted position, or nothing while the position is not positive
    private val updValUi = Runnable {
        indicator!!.let {
            // Only zero and negative positions blank the text: 0f shows nothing, while 0.4f with
            // the "#" pattern shows "0".
            txtValue!!.text = if (it.position <= 0) {
                ""
            } else {
                formatValue!!.format(indicator!!.position)
            }
        }
    }
    
    /**
     * All three constructors pass the same attrs to init, which hands them to both text views and
     * the indicator as well.
     */
    constructor(context: Context) : super(context) { init(context, null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }
    
    private fun init(context: Context, attrs: AttributeSet?) {
        // The styled attributes are read only here and recycled near the end of init, so any new
        // attribute read must come before that recycle call.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientBarIndicator)
        val txtStyleRes = typedArray.getResourceId(R.styleable.GradientBarIndicator_gbTxtTitleStyle, -1)
        // -1 marks an unset style attribute; otherwise the context is wrapped with that style as
        // its theme, so the text view built from it takes its attributes.
        val cntStyle = if (txtStyleRes == -1) context else ContextThemeWrapper(context, txtStyleRes)
        txtTitle = AppCompatTextView(cntStyle, attrs).apply {
            text = typedArray.getString(R.styleable.GradientBarIndicator_gbTitle)
            gravity = Gravity.START
        }
    
        val txtTitleLpr = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also {
            it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }
        txtTitle!!.id = R.id.txt_gradient_bar_title
        txtTitle!!.layoutParams = txtTitleLpr
    
        val txtValueStyleRes = typedArray.getResourceId(R.styleable.GradientBarIndicator_gbTxtValStyle, -1)
        val cntTxtValStyle = if (txtValueStyleRes == -1) context else ContextThemeWrapper(context, txtValueStyleRes)
        txtValue = AppCompatTextView(cntTxtValStyle, attrs).apply {
            gravity = Gravity.END
        }
    
        // MATCH_CONSTRAINT width between the title's end and the parent's end stretches the value
        // view over the space right of the title, and END gravity pushes the number to the right
        // edge.
        val txtValueLpr = LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also {
            it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            // This constraint finds the title by the id assigned above, so that id must stay set
            // before the views are laid out.
            it.startToEnd = R.id.txt_gradient_bar_title
            it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }
        txtValue!!.id = R.id.txt_gradient_bar_value
        txtValue!!.layoutParams = txtValueLpr
    
        indicator = ColoredIndicator(context, attrs)
        // A MATCH_CONSTRAINT height between the title's bottom and the parent's bottom gives the
        // indicator the height left under the title.
        val indicatorLpr = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        ).also {
            it.topToBottom = R.id.txt_gradient_bar_title
            it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        indicator!!.layoutParams = indicatorLpr
    
        // Each optional attribute is applied only when present, so the indicator keeps its own
        // values otherwise.
        if (typedArray.hasValue(R.styleable.GradientBarIndicator_gbThumb)) {
            val icon = ContextCompat.getDrawable(
                context,
                typedArray.getResourceId(R.styleable.GradientBarIndicator_gbThumb, -1)
            )
            // If the drawable cannot be resolved, the thumb is left as it was.
            icon?.let { indicator!!.setThumb(it) }
        }
    
        if (typedArray.hasValue(R.styleable.GradientBarIndicator_gbIconShadowRadius)) {
            setThumbShadowRadius(typedArray.getDimension(R.styleable.GradientBarIndicator_gbIconShadowRadius, 10f))
        }
    
        if (typedArray.hasValue(R.styleable.GradientBarIndicator_gbIconShadowColor)) {
            setThumbShadowColor(typedArray.getColor(R.styleable.GradientBarIndicator_gbIconShadowColor, Color.parseColor("#50000000")))
        }
    
        if (typedArray.hasValue(R.styleable.GradientBarIndicator_gbBarPadding)) {
            setBarPadding(typedArray.getDimensionPixelSize(R.styleable.GradientBarIndicator_gbBarPadding, 4))
        }
    
        if (typedArray.hasValue(R.styleable.GradientBarIndicator_gbBarRounded)) {
            setRounded(typedArray.getDimension(R.styleable.GradientBarIndicator_gbBarRounded, 4f))
        }
    
        typedArray.recycle()
    
        addView(txtTitle)
        addView(txtValue)
        addView(indicator)
    
        // Layout previews show a sample value, because no position is set there.
        if (isInEditMode) {
            txtValue!!.text = "100"
        }
    }
    
    fun setColorGradient(colored: IntArray, colorPercent: FloatArray) {
        indicator?.setColorGradient(colored, colorPercent)
    }
    
    fun setThumb(@DrawableRes iconId: Int) {
        indicator?.setThumb(iconId)
    }
    
    fun setThumb(icon: Drawable) {
        indicator?.setThumb(icon)
    }
    
    fun getPosition() = indicator!!.position
    
    fun setPosition(value: Float) {
        // An unchanged position returns early, so no update is posted.
        if (indicator!!.position == value) return
        indicator!!.position = value
        updateValue()
    }
    
    fun setColorAfter(pos: Double?, @ColorInt color: Int) {
        indicator?.setColorAfter(pos, color)
    }
    
    fun setColorBefore(pos: Double?, @ColorInt color: Int) {
        indicator?.setColorBefore(pos, color)
    }
    
    fun setTitle(@StringRes titleId: Int) { txtTitle?.setText(titleId) }
    
    fun getTitle(): CharSequence = txtTitle!!.text
    
    fun setTitle(value: CharSequence) { txtTitle!!.text = value }

    /**
     * A null pattern keeps the current format, and a malformed pattern makes the DecimalFormat
     * constructor throw before the field changes.
     */
    fun setFormatValue(format: String?) {
        if (format == null) return
        formatValue = DecimalFormat(format)
        updateValue()
    }
    
    /**
     * The given instance is stored as it is, so later changes to it show at the next update.
     */
    fun setFormatValue(format: DecimalFormat?) {
        if (format == null) return
        formatValue = format
        updateValue()
    }
    
    fun getMaxPos() = indicator!!.maxPos
    
    fun setMaxPos(value: Float) {
        indicator!!.maxPos = value
    }
    
    fun getThumbShadowRadius() = indicator!!.shadowRadius
    
    fun setThumbShadowRadius(value: Float) {
        indicator!!.shadowRadius = value
    }
    
    fun getThumbShadowColor() = indicator!!.shadowColor
    
    fun setThumbShadowColor(value: Int) { indicator!!.shadowColor = value }
    
    fun getBarPadding() = indicator!!.barPadding
    
    fun setBarPadding(value: Int) {
        // An equal padding returns early without touching the indicator.
        if(indicator!!.barPadding == value) return
        indicator!!.barPadding = value
    }
    
    fun setRounded(value: Float) { indicator!!.rounded = value }
    
    fun getRounded() = indicator!!.rounded
    
    /**
     * Wraps the four values into a ValueStep and forwards it like the overload below.
     */
    fun addPositionStep(from: Float, to: Float, displayFrom: Float, displayTo: Float) { indicator?.addPositionStep(ValueStep(from, to, displayFrom, displayTo)) }
    
    fun addPositionStep(step: ValueStep) { indicator?.addPositionStep(step) }
    
    fun removePositionStep(step: ValueStep) { indicator?.removePositionStep(step) }
    
    fun clearPositionStep() { indicator?.clearPositionStep() }
    
    /**
     * Posting queues the text change on the view's message queue instead of setting it at once, so
     * the update is skipped only while no format is set.
     */
    protected fun updateValue() {
        if(formatValue == null) return
        post(updValUi)
    }
}
