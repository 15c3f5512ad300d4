/*
 * Builds a vertical indicator in code: a top row with a title that fills the spare width and a
 * time label at the end, then a bottom row with a horizontal progress bar and a value label. Every
 * constructor calls init, and the setters rely on the child views it creates. setValue feeds the
 * same number to the bar and to the label, and the label formats it with numberFormat. setFormat
 * can swap that format later. setProgressColor tints one layer of the bar's drawable and colors
 * the value label to match.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.britedex.widget.R
import com.britedex.widget.util.ConverterUtil

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat

class ZoneInfoView : LinearLayout {
    private var txtTitle: TextView?= null
    private var txtValueTime: TextView?= null
    private var txtValue: TextView?= null
    private var pbValue: ProgressBar?= null
    private var numberFormat: NumberFormat ?= null
    /**
     * init replaces this instance. setFormat reuses it, so custom patterns also keep '.' as the
     * decimal separator.
     */
    internal var sym = DecimalFormatSymbols()

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attributeSet, defStyleAttr, defStyleRes) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context)
    {
        orientation = VERTICAL
        txtTitle = AppCompatTextView(context)
        txtValueTime= AppCompatTextView(context)
        txtValue = AppCompatTextView(context)
        pbValue = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        sym = DecimalFormatSymbols()
        sym.decimalSeparator = '.'
        // The quoted '%' is a literal suffix, so the value is not multiplied by 100. For example,
        // 42 formats as "42%".
        numberFormat = DecimalFormat("#####0'%'", sym)
        val smallMargin = resources.getDimensionPixelSize(R.dimen.sizeMicroSmall)
        val barSize = resources.getDimensionPixelSize(R.dimen.sizeNormal)

        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // layout for time and title
        val llTop = LinearLayout(context)
        llTop.orientation = HORIZONTAL
        llTop.layoutParams = layoutParams
        addView(llTop)

        // title takes the remaining width
        val lp = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.weight = 1f
        txtTitle!!.layoutParams = lp
        llTop.addView(txtTitle)

        // להוסיף משבצת לזמן
        val txtParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        txtValueTime!!.layoutParams = txtParams
        txtValueTime!!.gravity = Gravity.END
        llTop.addView(txtValueTime)

        // layout for progress bar & value
        val lp2 = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val llBottom = LinearLayout(context)
        llBottom.orientation = HORIZONTAL
        lp2.topMargin = smallMargin
        lp2.gravity = Gravity.CENTER
        llBottom.layoutParams = lp2
        addView(llBottom)

        // The bar's height is set by sizeNormal. Weight 1 lets it share the row with the value
        // label, and marginEnd keeps a gap between the two.
        val lp3 = LayoutParams(0, barSize)
        lp3.weight = 1f
        lp3.marginEnd = smallMargin
        lp3.gravity = Gravity.CENTER
        pbValue!!.layoutParams = lp3
        // setProgressColor casts this drawable to LayerDrawable and tints its layer at index 1, so
        // the resource must keep that structure.
        pbValue!!.progressDrawable = ContextCompat.getDrawable(context, R.drawable.pb_rect_gradient)
        llBottom.addView(pbValue)

        val txtParams2 = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        txtValue!!.layoutParams = txtParams2
        txtValue!!.gravity = Gravity.END
        // setTextAppearance(int) exists only from API 23; older devices use the overload that
        // takes a Context.
        if (Build.VERSION.SDK_INT >= 23)
            txtValue!!.setTextAppearance(android.R.style.TextAppearance_Material_Medium)
        else
            txtValue!!.setTextAppearance(context, android.R.style.TextAppearance_Material_Medium)
        llBottom.addView(txtValue)

    }





    /**
     * The value is widened to long for NumberFormat. If no format is set, it falls back to the
     * plain decimal string with no suffix.
     */
    protected fun formatValue(value: Int): String {
        return if (numberFormat != null) numberFormat!!.format(value.toLong()) else Integer.toString(value)
    }

    fun setTime(timeSec: Float)
    {
        // The text comes entirely from ConverterUtil.formatTimeSimple; this view does no time
        // formatting of its own.
        txtValueTime?.text = ConverterUtil.formatTimeSimple(timeSec, true)
    }

    fun setFormat(@StringRes id: Int) {
        val s = context.getString(id)
        // An empty string resource gives the pattern "#####0", which is a plain integer with no
        // percent sign. The new format applies only from the next setValue, and text already shown
        // is not reformatted.
        numberFormat = DecimalFormat(if (TextUtils.isEmpty(s)) "#####0" else s, sym)
    }

    fun setTitle(@StringRes id: Int) {
        txtTitle?.setText(id)
    }

    fun setTitle(title: String) {
        txtTitle?.text = title
    }

    fun setMaxValue(max: Int) {
        // The label shows the raw value, not a share of max. With max 200, setValue(50) fills a
        // quarter of the bar but the label reads "50%".
        pbValue?.max = max
    }

    /**
     * ProgressBar.setMin exists only from API 26, so callers must check the version first.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    fun setMinValue(min: Int) {
        pbValue?.setMin(min)
    }

    fun setValue(value: Int) {
        // ProgressBar clamps progress to its range, but the label still shows the value as passed
        // in.
        pbValue?.progress = value
        txtValue?.text = formatValue(value)
    }

    fun setProgressColorRes(@ColorRes color: Int) {
        // This resolves the resource to a color int and then uses the same path as
        // setProgressColor.
        val colorValue: Int? = context?.let { ContextCompat.getColor(it, color) }
        if (colorValue != null) {
            setProgressColor(colorValue)
        }
    }
    fun setProgressColor(@ColorInt color: Int) {
        // The result is null only when pbValue or its progress drawable is null; the tint step is
        // skipped in that case.
        val drawable = pbValue?.progressDrawable as LayerDrawable?

        if (drawable != null) {
            val progressDrawable = drawable.getDrawable(1)

            if (progressDrawable != null)
                // MULTIPLY multiplies the layer's own colors by the given color, so the layer's
                // shading is kept.
                progressDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }

        // valueOf builds a single-color state list, so every view state shows the same color.
        txtValue?.setTextColor(ColorStateList.valueOf(color))
    }

    companion object {

        private val EMPTY_COLOR = arrayOf(intArrayOf())
    }
}
