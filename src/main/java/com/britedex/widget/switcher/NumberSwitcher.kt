/*
 * Builds a decimal number entry from three NumberPickers laid out in a row: the whole part, a "."
 * label, the fractional digits, and an optional unit picker backed by a list of names. getValue
 * and setValue join or split a float, scaling the fraction by a power of ten from
 * ConverterUtil.getSymbolCount of the second picker's max value. For this reason setMaxValue must
 * come before setValue. init creates the pickers, themed by the optional nsNumberStyle, and
 * replaces their selection dividers through reflection.
 */
package com.britedex.widget.switcher

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.annotation.ArrayRes
import androidx.appcompat.view.ContextThemeWrapper
import com.britedex.widget.R
import com.britedex.widget.util.ConverterUtil
import java.lang.reflect.Field
import kotlin.math.floor
import kotlin.math.pow

class NumberSwitcher : LinearLayout {
    /**
     * Whole part of the number.
     */
    private lateinit var numberPicker1: NumberPicker
    /**
     * Fractional digits, held as an integer.
     */
    private lateinit var numberPicker2: NumberPicker
    /**
     * Unit index; its displayedValues are the unit names.
     */
    private lateinit var numberPicker3: NumberPicker

    private lateinit var txtSplitter: TextView

    /**
     * Looked up once, on the first setDividerColor call, and reused for all three pickers.
     */
    private var dividerField: Field? = null

    var unitValue: Int
        get() = if (numberPicker3.displayedValues != null) {
            numberPicker3.value
        } else -1
        set(newVal) {
            val displayedValues = numberPicker3.displayedValues
            // An index at or beyond the unit count is ignored and the current unit stays.
            if (displayedValues != null && newVal < displayedValues.size) {
                numberPicker3.value = newVal
            }
        }

    fun getValue(): Float {
        // Clearing focus makes a picker commit any number still being typed into its input field
        // before its value is read.
        numberPicker1.clearFocus()
        numberPicker2.clearFocus()

        var result = numberPicker1.value.toFloat()

        val symbolCount = ConverterUtil.getSymbolCount(numberPicker2.maxValue)
        if (symbolCount > 0) {
            // With symbolCount 1, pickers at 3 and 5 give 3 + 5 / 10 = 3.5; with 2, 3 and 5 give
            // 3.05.
            result += numberPicker2.value / 10f.pow(symbolCount)
        }

        return result
    }

    /**
     * NumberPicker clamps values to its current range, so min and max must be set first, or this
     * value is cut off.
     */
    fun setValue(value: Float) {
        // The whole part is floored, so -1.5 gives -2; the fraction is then 0.5, and with
        // symbolCount 1 the second picker gets 5.
        numberPicker1.value = floor(value).toInt()

        val symbolCount = ConverterUtil.getSymbolCount(numberPicker2.maxValue)
        if (symbolCount > 0) {
            // For 3.05 with symbolCount 2, (3.05 - 3) * 100 is close to 5, and rounding absorbs
            // float error such as 4.9999.
            numberPicker2.value = Math.round((value - numberPicker1.value) * 10f.pow(symbolCount))
        }
    }

    /**
     * Fixed "."; it is applied to the label once, in init.
     */
    protected val splitter: String
        get() = "."

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberSwitcher)

        // -1 marks that no style was given.
        val style = typedArray.getResourceId(R.styleable.NumberSwitcher_nsNumberStyle, -1)

        // Only the pickers get the themed context; the splitter label uses the plain context.
        val ctx = if (style == -1) context else ContextThemeWrapper(context, style)

        // Each picker receives the same attrs as the layout itself.
        numberPicker1 = NumberPicker(ctx, attrs)
        numberPicker2 = NumberPicker(ctx, attrs)
        numberPicker3 = NumberPicker(ctx, attrs)

        // ColorDrawable(0) is fully transparent, which hides the divider.
        setDividerColor(numberPicker1, 0)
        setDividerColor(numberPicker2, 0)
        setDividerColor(numberPicker3, 0)

        // All three pickers share one LayoutParams instance.
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        numberPicker1.layoutParams = lp
        numberPicker2.layoutParams = lp
        numberPicker3.layoutParams = lp

        if (typedArray.hasValue(R.styleable.NumberSwitcher_nsUnits)) {
            typedArray.getTextArray(R.styleable.NumberSwitcher_nsUnits)?.also { units ->
                if (units.isNotEmpty()) {
                    setUnits(Array<String>(units.size) { i -> units[i].toString() })
                }
            }
        } else {
            // Without the attribute the unit picker is hidden; setUnits can show it later.
            numberPicker3.visibility = View.GONE
        }

        txtSplitter = TextView(context, attrs).also { txtSplitter ->
            txtSplitter.text = splitter
        }

        this.gravity = Gravity.CENTER

        // The order of the addView calls sets the left-to-right order: whole part, ".", fraction,
        // unit.
        this.addView(numberPicker1)
        this.addView(txtSplitter)
        this.addView(numberPicker2)
        this.addView(numberPicker3)

        typedArray.recycle()
    }

    fun setUnits(unitsVal: Array<String>?) {
        if (unitsVal == null || unitsVal.isEmpty()) {
            numberPicker3.visibility = View.GONE
            // Clearing the labels makes unitValue report -1.
            numberPicker3.displayedValues = null
        } else {
            // The range is set to 0..size-1 before the labels, because NumberPicker rejects a
            // label array shorter than max - min + 1.
            numberPicker3.minValue = 0
            numberPicker3.maxValue = unitsVal.size - 1
            numberPicker3.displayedValues = unitsVal
            numberPicker3.visibility = View.VISIBLE
        }
    }

    fun setUnits(unitsVal: Array<CharSequence>?) {
        if (unitsVal == null || unitsVal.isEmpty()) {
            // The cast selects the String overload, so this call does not recurse into itself.
            setUnits(null as Array<String>?)
        } else {
            setUnits(Array<String>(unitsVal.size) { i -> unitsVal[i].toString() })
        }
    }

    fun setUnits(@ArrayRes strArrId: Int) {
        // An unknown array id throws Resources.NotFoundException from getStringArray.
        setUnits(resources.getStringArray(strArrId))
    }

    fun setMaxValue(first: Int, second: Int) {
        numberPicker1.maxValue = first
        numberPicker2.maxValue = second
    }

    fun setMinValue(first: Int, second: Int) {
        numberPicker1.minValue = first
        numberPicker2.minValue = second
    }

    /**
     * Only changes to the unit picker are reported; the number pickers have no listener here.
     */
    fun setOnUnitValueChangedListener(onValueChangedListener: NumberPicker.OnValueChangeListener) {
        numberPicker3.setOnValueChangedListener(onValueChangedListener)
    }

    // Replaces the picker's private selection divider drawable via reflection
    private fun setDividerColor(picker: NumberPicker, color: Int) {
        try {
            if (dividerField == null) {
                // The lookup names a private NumberPicker field. If it is absent,
                // NoSuchFieldException is caught below and the default divider stays.
                dividerField = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
            }
            dividerField?.also { pf ->
                pf.isAccessible = true
                pf[picker] = ColorDrawable(color)
                pf.isAccessible = false
            }
        } catch (e: IllegalArgumentException) {
            // Each caught failure only prints a stack trace; the picker keeps its default divider.
            e.printStackTrace()
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }
    }
}
