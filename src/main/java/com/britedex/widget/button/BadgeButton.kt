/*
 * An image button that paints a tinted circular badge with short text over its own content. draw()
 * renders the button first and then the badge, which is placed badgeSize pixels wide at the
 * top-right corner, inset by marginEnd and marginTop. Each public property setter calls
 * invalidate() so a change shows on the next frame. init() sets the defaults and then applies any
 * values given through the BadgeButton XML attributes, and the badge is skipped entirely while
 * badgeText is empty.
 */
package com.britedex.widget.button

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.britedex.widget.R

class BadgeButton : AppCompatImageButton {


    var badgeText: String = ""
        set(value) {
            field = value
            invalidate()
        }
    private var badgeDrawable: Drawable? = null
    private var textPaint: TextPaint? = null
    var badgeSize: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    var marginEnd = 0
        set(value) {
            field = value
            invalidate()
        }
    var marginTop = 0
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Reads and writes the paint created in init(), which every constructor calls, so the paint
     * exists before any outside access.
     */
    var textColor: Int
        get() = textPaint!!.color
        set(color) {
            textPaint!!.color = color
            invalidate()
        }
    private val txtRect = Rect()

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        badgeDrawable = ContextCompat.getDrawable(context, R.drawable.badge_circle)
        textPaint = TextPaint()
        textPaint!!.isAntiAlias = true
        textPaint!!.color = 0xFFFFFFFF.toInt()
        textPaint!!.textAlign = Paint.Align.LEFT
        // Starts from the badgeMinSize dimension; the bbCircleSize attribute, if present, replaces
        // it.
        badgeSize =
            context.resources.getDimensionPixelSize(R.dimen.badgeMinSize)
        val a = context.obtainStyledAttributes(attrs, R.styleable.BadgeButton)
        try {
            if (a.hasValue(R.styleable.BadgeButton_bbCircleColor)) {
                setBadgeColor(
                    a.getColor(
                        R.styleable.BadgeButton_bbCircleColor,
                        Color.RED
                    )
                )
            }
            if (a.hasValue(R.styleable.BadgeButton_bbCircleSize)) {
                badgeSize = a.getDimensionPixelSize(
                    R.styleable.BadgeButton_bbCircleSize,
                    badgeSize
                )
            }
            if (a.hasValue(R.styleable.BadgeButton_bbCircleMarginEnd)) {
                marginEnd = a.getDimensionPixelSize(
                    R.styleable.BadgeButton_bbCircleMarginEnd,
                    0
                )
            }
            if (a.hasValue(R.styleable.BadgeButton_bbCircleMarginTop)) {
                marginTop = a.getDimensionPixelSize(
                    R.styleable.BadgeButton_bbCircleMarginTop,
                    0
                )
            }
            if (a.hasValue(R.styleable.BadgeButton_bbTextColor)) {
                textPaint!!.color =
                    a.getColor(R.styleable.BadgeButton_bbTextColor, 0xFFFFFFFF.toInt())
            }
        } finally {
            a.recycle()
        }
    }

    /**
     * Sets the font size from the text length and measures the text into txtRect; an empty text
     * leaves txtRect empty. At density 2, "7" gets 24 px, "99" gets 20 px and any text of four or
     * more characters gets 12 px.
     */
    private fun buildBadgeTextSize(txt: String) {
        txtRect.setEmpty()

        if (TextUtils.isEmpty(txt))
            return

        val context = context
        val resources = context.resources

        val sdp = resources.displayMetrics.density

        // shorter badge text gets a larger font
        val size = when (txt.length) {
            1 -> 12 * sdp
            2 -> 10 * sdp
            3 -> 8 * sdp
            else -> 6 * sdp
        }

        textPaint!!.textSize = size
        textPaint!!.getTextBounds(txt, 0, txt.length, txtRect)
    }

    private fun renderBadge(canvas: Canvas) {
        val txtBadge = this.badgeText
        if (TextUtils.isEmpty(txtBadge)) {
            return
        }

        buildBadgeTextSize(txtBadge)

        // Saving the canvas lets the translate below be undone, so it does not shift anything
        // drawn afterwards.
        val saveCount = canvas.save()

        val circleSize = this.badgeSize.toFloat()
        val drawable = badgeDrawable

        drawable?.apply {

            val size = circleSize.toInt()
            //render badge circle
            setBounds(0, 0, size, size)
            // Moves the origin to the badge's top-left corner. For example, a 120 px wide canvas,
            // a 40 px badge and marginEnd 4 give x = 76.
            canvas.translate(canvas.width - circleSize - this@BadgeButton.marginEnd, this@BadgeButton.marginTop.toFloat())
            draw(canvas)
        }

        // Centres the text inside the circle using its measured bounds, with cy as the baseline.
        // For example, with a 40 px badge, a text width of 10 and left of 1, cx = 20 - 5 - 1 = 14;
        // with a height of 14 and bottom of 0, cy = 20 + 7 - 0 = 27.
        val cx: Float =
            Math.round(circleSize).toFloat() / 2f - txtRect.width() / 2f - txtRect.left
        val cy: Float =
            Math.round(circleSize).toFloat() / 2f + txtRect.height() / 2f - txtRect.bottom
        canvas.drawText(txtBadge, cx, cy, textPaint!!)


        canvas.restoreToCount(saveCount)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        renderBadge(canvas)
    }



    /**
     * SRC_ATOP recolours only the drawable's visible pixels, so the circle keeps its shape and
     * alpha. The call does nothing when there is no drawable.
     */
    fun setBadgeColor(@ColorInt color: Int) {
        val drawable = badgeDrawable ?: return
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        invalidate()
    }

    fun getBadgeDrawable(): Drawable? {
        return badgeDrawable
    }

    /**
     * The new drawable is used as it is; a colour set earlier through setBadgeColor is not copied
     * onto it.
     */
    fun setBadgeDrawable(badgeDrawable: Drawable) {
        this.badgeDrawable = badgeDrawable
        invalidate()
    }


}
