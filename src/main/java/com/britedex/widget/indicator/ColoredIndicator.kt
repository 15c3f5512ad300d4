/*
 * Draws a horizontal gradient bar and a thumb icon with a blurred shadow, placed along the bar by
 * position relative to maxPos. setColorGradient builds the bar drawable and a gradient drawable
 * for the thumb. At draw time that thumb gradient is rendered into a one-pixel-high bitmap as wide
 * as the view, and the pixel under the thumb becomes the thumb's tint, unless the after/before
 * thresholds override it. Value steps remap position piecewise into positionDisplay, which drives
 * both placement and color lookup. Thumb size and shadow depend on the view size, so layout
 * changes and shadow or rounding changes recompute them.
 */
package com.britedex.widget.indicator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.britedex.widget.R
import com.britedex.widget.util.ConverterUtil
import com.britedex.widget.util.ImageUtil

import kotlin.math.floor
import kotlin.math.min

class ColoredIndicator : View {

    /**
     * Gradient bar built by updateBarColor; its bounds are reset on every draw by updateBarSize.
     */
    private var barDrawable: Drawable? = null
    /**
     * Source for the thumb tint, or null when no thumb gradient is set, in which case imgColor is
     * used instead.
     */
    private var drawableThumbColored: Drawable? = null
    /**
     * Cached rendering of drawableThumbColored. It is recycled and nulled when gradients, steps or
     * layout change, and rebuilt lazily by updateThumbColored.
     */
    private var bitmapThumbColored: Bitmap? = null
    /**
     * setThumb stores the same instance here and in thumbDrawableUser, so bounds set through one
     * field are seen through the other.
     */
    private var thumbDrawableOrigin: Drawable? = null
    /**
     * Blurred silhouette bitmap of the thumb, rebuilt by updateDraw.
     */
    private var thumbDrawableShadow: Drawable? = null
    private var thumbDrawableUser: Drawable? = null

    /**
     * Bar colors and their stops; setColorGradient stores them only when both arrays are non-null
     * and equal in length.
     */
    private var colored: IntArray? = null
    private var coloredPercent: FloatArray? = null

    /**
     * Thumb tint gradient; a null stop array lets LinearGradient space the colors evenly.
     */
    private var thumbColored: IntArray? = null
    private var thumbColoredPercent: FloatArray? = null


    /**
     * Fallback tint, applied when no thumb gradient exists.
     */
    private var imgColor: Int = Color.BLUE

    private var afterColor: Int = 0
    private var beforeColor: Int = 0

    /**
     * Thresholds compared against the raw position, not positionDisplay; null disables each one.
     */
    private var afterPos: Double? = null
    private var beforePos: Double? = null

    /**
     * Changing the color rebuilds the shadow bitmap through updateThumbSize.
     */
    var shadowColor: Int = Color.parseColor("#50000000")
        set(value) {
            if (value == field) return

            field = value

            updateThumbSize()
        }

    /**
     * In pixels: half of it is the blur radius, and the whole of it is the space reserved around
     * the thumb for the shadow.
     */
    var shadowRadius: Float = 0F
        set(value) {
            if (field == value) return

            field = value

            updateThumbSize()
        }


    /**
     * Corner radius for the bar; the setter also refits the thumb and rebuilds the bar drawable.
     */
    var rounded: Float = 0F
        set(value) {
            if (field == value) return
            field = value
            updateThumbSize()
            updateBarColor()
        }

    /**
     * Subtracted from the view height to get the bar height; the setter does not invalidate, so
     * the change shows on the next draw.
     */
    var barPadding: Int = 0
        set(value) {
            if (field == value) return
            field = value
        }

    /**
     * Kept sorted by from on each add so positionDisplay can walk the steps in order.
     */
    private val valueSteps: ArrayList<ValueStep> = ArrayList()

    /**
     *
     * Max value
     */
    var maxPos: Float = 100F
        set(value) {
            if (value == field) return
            field = value
            postInvalidate()
        }

    /**
     *
     * Current value
     */
    var position: Float = 50F
        set(value) {
            if (value == field) return
            field = value
            postInvalidate()
        }

    /**
     *
     * Current display value
     * @return The position value used for getting colors
     */
    val positionDisplay: Float
        get() {
            // toCurrent and displayCurrent sum step widths rather than reading step.from, so the
            // mapping is continuous only when steps are contiguous from 0. Example: steps 0–50
            // shown as 0–80 and 50–100 shown as 80–100, with pos 75: the second step gives
            // (75−50)×(20/50)+80 = 90. A pos outside every half-open step, including one equal to
            // the last to, is returned unchanged.
            val stepCache = valueSteps
            val pos = position
            return if (stepCache.isNotEmpty()) {
                var toCurrent = 0F
                var displayCurrent = 0F
                for (step in stepCache) {
                    if (pos >= step.from && pos < step.to) {
                        return ((pos - toCurrent) * ((step.displayTo - step.displayFrom) / (step.to - step.from))) + displayCurrent
                    }
                    toCurrent += step.to - step.from
                    displayCurrent += step.displayTo - step.displayFrom
                }
                pos
            } else {
                pos
            }
        }


    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * setThumbColor must follow setThumb so the tint lands on the new drawable. While the view is
     * still unsized, the setters here only refit drawables against a zero size.
     */
    private fun init() {
        setWillNotDraw(false)

        setLayerType(LAYER_TYPE_SOFTWARE, null)

        shadowRadius = ConverterUtil.convertDpToPixels(4F, context).toFloat()

        setColorGradient(
            intArrayOf(Color.rgb(0, 128, 26), Color.YELLOW, Color.rgb(229, 26, 75)),
            floatArrayOf(0F, 0.5F, 1F)
        )

        barPadding = ConverterUtil.convertDpToPixels(12F, context)

        setThumb(R.drawable.ic_lightning)
        setThumbColor(Color.parseColor("#00FF00"))
    }

    /**
     * Replaces only the thumb gradient; the bar keeps its colors.
     */
    fun setThumbColorGradient(colored: IntArray, colorPercent: FloatArray) {
        thumbColored = colored
        thumbColoredPercent = colorPercent
        bitmapThumbColored?.recycle()
        bitmapThumbColored = null
        updateThumbBarColor()
    }

    /**
     * Invalid input is ignored silently. Valid input also resets the thumb gradient to the same
     * arrays, discarding any earlier setThumbColorGradient.
     */
    fun setColorGradient(colored: IntArray?, colorPercent: FloatArray?) {
        if (colored != null && colorPercent != null && colored.size == colorPercent.size) {
            this.colored = colored
            this.coloredPercent = colorPercent

            bitmapThumbColored?.recycle()
            bitmapThumbColored = null

            updateBarColor()

            thumbColored = colored
            thumbColoredPercent = colorPercent

            updateThumbBarColor()
        }
    }

    fun setThumb(@DrawableRes iconId: Int) {
        setThumb(ContextCompat.getDrawable(context, iconId))
    }

    /**
     * The drawable is refit to the view and its shadow rebuilt.
     */
    fun setThumb(icon: Drawable?) {
        thumbDrawableOrigin = icon
        thumbDrawableUser = icon
        updateThumbSize()
    }

    /**
     * drawThumb re-tints with thumbColorCurrent whenever that is nonzero, so this color shows only
     * when the sampled color is 0.
     */
    fun setThumbColor(@ColorInt color: Int) {
        imgColor = color
        setDrawableColor(imgColor, thumbDrawableUser)
        invalidate()
    }

    /**
     * Steps are not deduplicated. No redraw is posted here.
     */
    fun addPositionStep(step: ValueStep?) {
        if (step != null) {
            valueSteps.add(step)
            valueSteps.sortWith { o1, o2 -> java.lang.Float.compare(o1.from, o2.from) }
            bitmapThumbColored?.recycle()
            bitmapThumbColored = null
        }
    }

    fun removePositionStep(step: ValueStep?) {
        if (step != null) {
            valueSteps.remove(step)
        }
    }

    fun clearPositionStep() {
        valueSteps.clear()
    }

    /**
     * Both drawables are fitted first because updateDraw reads their bounds.
     */
    private fun updateThumbSize() {
        updateThumbSize(thumbDrawableOrigin)
        updateThumbSize(thumbDrawableUser)
        updateDraw()
        postInvalidate()
    }

    /**
     * Example: width 300 and thumb 60 give a travel of 240; with maxPos 100 and display 50 the
     * offset is 120. Results are clamped to [0, 240], and a maxPos of 0 is treated as 1.
     */
    private fun getThumbPosPx(thumbSize: Rect?): Float {
        var maxPosPx = if (thumbSize == null || thumbSize.isEmpty) {
            return 0F
        } else {
            (width - thumbSize.width()).toFloat()
        }
        val current = positionDisplay * (maxPosPx / if (maxPos == 0F) 1F else maxPos)
        return when {
            current < 0 -> 0F
            current > maxPosPx -> maxPosPx
            else -> current
        }
    }

    private fun setDrawableColor(color: Int, drawable: Drawable?) {
        ImageUtil.setTintDrawable(drawable, color)
    }

    /**
     * The shader factory makes the gradient span whatever width the bounds get later in
     * updateThumbColored.
     */
    private fun updateThumbBarColor() {
        if (thumbColored == null) {
            drawableThumbColored = null
            setDrawableColor(imgColor, thumbDrawableUser)
        } else {
            val thumbSF = object : ShapeDrawable.ShaderFactory() {
                override fun resize(width: Int, height: Int): Shader {
                    return LinearGradient(
                        0F, 0F, width.toFloat(), 0F, thumbColored!!, thumbColoredPercent, Shader.TileMode.CLAMP
                    )
                }
            }

            val p = PaintDrawable()
            p.shape = RectShape()
            p.shaderFactory = thumbSF
            p.bounds.setEmpty()

            drawableThumbColored = p
        }
    }

    private fun updateBarColor() {
        val secondSF = object : ShapeDrawable.ShaderFactory() {
            override fun resize(width: Int, height: Int): Shader {
                return LinearGradient(
                    0f, 0f, width.toFloat(), 0f, colored!!, coloredPercent, Shader.TileMode.CLAMP
                )
            }
        }

        val radius = rounded
        // All eight radii are equal, so every corner gets the same circular rounding.
        val outside = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        val progressDrawable = PaintDrawable()
        progressDrawable.shape = RoundRectShape(outside, null, null)

        progressDrawable.shaderFactory = secondSF
        progressDrawable.bounds.setEmpty()

        barDrawable = progressDrawable
    }

    /**
     * Example: height 48 and barPadding 12 give a 36-px bar with centerY 18; translating by 24−18
     * = 6 centers it vertically.
     */
    protected fun drawBarColor(canvas: Canvas) {

        val barD = barDrawable
        if (barD != null) {
            val thumbSize = 0
            val save = canvas.save()
            updateBarSize(barD, thumbSize)
            canvas.translate(
                thumbSize / 2f,
                canvas.height / 2.0f - barD.bounds.centerY()
            )
            barD.draw(canvas)
            canvas.restoreToCount(save)
        }
    }

    /**
     * The shadow is sized to its intrinsic size if still empty. The thumb shares the shadow's
     * translation, and its own bounds are inset inside the shadow. A sampled color of 0 (fully
     * transparent black) is treated as no color.
     */
    protected fun drawThumb(canvas: Canvas) {
        val thumbShadow = thumbDrawableShadow
        val thumbD = thumbDrawableUser
        if (thumbShadow != null && thumbD != null) {
            val save = canvas.save()

            val thumbSize = thumbShadow.bounds
            if (thumbSize.isEmpty) {
                val height = thumbShadow.minimumHeight
                thumbShadow.setBounds(0, 0, thumbShadow.minimumWidth, height)
            }

            val top = canvas.height / 2.0f - thumbShadow.bounds.centerY()
            canvas.translate(getThumbPosPx(thumbShadow.bounds), top)
            val col = thumbColorCurrent

            if (col != 0) {
                setDrawableColor(col, thumbD)
            }
            thumbShadow.draw(canvas)
            thumbD.draw(canvas)

            canvas.restoreToCount(save)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBarColor(canvas)
        drawThumb(canvas)
    }

    /**
     * The bitmap is rebuilt only when missing or when the view width changed, and only once the
     * view has a positive width.
     */
    private fun updateThumbColored() {
        val drawColored = drawableThumbColored
        if (drawColored != null) {
            if (bitmapThumbColored == null || bitmapThumbColored!!.width != width) {
                if (width > 0) {
                    drawColored.setBounds(0, 0, this.width, 1)
                    bitmapThumbColored = ImageUtil.drawableToBitmap(
                        drawColored,
                        drawColored.bounds.width(),
                        drawColored.bounds.height()
                    )
                }
            }
        }
    }

    private fun updateBarSize(thD: Drawable?, thumbWidth: Int) {
        if (thD != null) {
            thD.setBounds(0, 0, this.width - thumbWidth, height - barPadding)
        }
    }

    /**
     * Fits the drawable inside the view while keeping its aspect ratio. Example: a 24×24 drawable
     * in a 300×48 view has scales 12.5 and 2; the minimum, 2, gives 48×48.
     */
    private fun updateThumbSize(thD: Drawable?) {
        if (thD != null) {
            val heightOrigin = thD.minimumHeight.toFloat()
            val widthOrigin = thD.minimumWidth.toFloat()
            val ciW = this.width.toFloat()
            val ciH = this.height.toFloat()
            val widthScale = ciW / widthOrigin
            val heightScale = ciH / heightOrigin
            val maxScale = min(widthScale, heightScale)
            thD.setBounds(
                0, 0,
                floor((widthOrigin * maxScale).toDouble()).toInt(),
                floor((heightOrigin * maxScale).toDouble()).toInt()
            )
        }
    }

    /**
     * Returns a bitmap round(rad) larger in each dimension. extractAlpha returns the blurred alpha
     * mask and an offset for the blur spread. The mask is painted in color, shifted by rad/2 to
     * center it, and blurring is skipped in edit mode.
     */
    private fun highlightImage(src: Bitmap, rad: Float, color: Int): Bitmap {
        var radius = rad
        val width = src.width + Math.round(radius)
        val height = src.height + Math.round(radius)
        val outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val dCanvas = Canvas(outBitmap)
        dCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP)
        val paint = Paint()

        if (!isInEditMode) {
            val filter = BlurMaskFilter(radius / 2, BlurMaskFilter.Blur.NORMAL)
            paint.maskFilter = filter
        }

        val offset = IntArray(2)
        val mask = src.extractAlpha(paint, offset)

        val paintWithColor = Paint()
        paintWithColor.color = color
        radius *= 0.5f
        dCanvas.translate(radius, radius)
        dCanvas.drawBitmap(mask, offset[0].toFloat(), offset[1].toFloat(), paintWithColor)

        mask.recycle()

        return outBitmap
    }

    /**
     * Example: a 48×48 thumb with r 8 renders a 40×40 base; highlightImage pads it back to 48×48.
     * The thumb is then inset to bounds 4..44 so its shadow shows around it.
     */
    private fun updateDraw() {
        thumbDrawableOrigin?.let { shadow ->
            thumbSize?.let {
                val shadowColor = shadowColor
                val originThumbShadow = shadow
                val w = it.width()
                val h = it.height()
                val r = shadowRadius
                val base = ImageUtil.drawableToBitmap(
                    originThumbShadow,
                    Math.round(w - r),
                    Math.round(h - r)
                )

                val bitmap = highlightImage(base, r, shadowColor)
                thumbDrawableShadow = BitmapDrawable(resources, bitmap)

                val shadowSize = Math.round(r / 2)
                thumbDrawableUser!!.setBounds(shadowSize, shadowSize, w - shadowSize, h - shadowSize)
            }
        }
    }

    /**
     * Thumb size depends on the view size, so a layout change drops the cached color bitmap and
     * refits everything.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            bitmapThumbColored?.recycle()
            bitmapThumbColored = null

            updateThumbSize()
        }
    }

    /**
     * User bounds win only when non-empty; otherwise the origin's bounds are returned, even if
     * empty.
     */
    private val thumbSize: Rect?
        get() {
            val user = thumbDrawableUser
            val draw = thumbDrawableOrigin
            return when {
                user != null && !user.bounds.isEmpty -> {
                    user.bounds
                }
                draw != null -> {
                    draw.bounds
                }
                else -> {
                    null
                }
            }
        }

    /**
     * afterPos is checked before beforePos, so when both match, afterColor wins; otherwise the
     * gradient bitmap is sampled.
     */
    private val thumbColorCurrent: Int
        get() {
            val posPix = position

            return if (afterPos != null && posPix.toDouble() > (afterPos ?: 0.0)) {
                afterColor
            } else if (beforePos != null && posPix.toDouble() < (beforePos ?: 0.0)) {
                beforeColor
            } else {
                updateThumbColored()
                bitmapThumbColored?.getPixel(thumbColorPos, 0) ?: 0
            }

        }

    /**
     * Example: width 300, maxPos 100 and display 50 give 150, sampled at 149. Results are clamped
     * to [0, width−1].
     */
    private val thumbColorPos: Int
        get() {
            val pos = positionDisplay * (width.toFloat() / maxPos)

            return when {
                pos >= width -> (width - 1).toFloat()
                pos <= 0 -> 0F
                else -> pos - 1
            }.toInt()
        }

    /**
     * A null pos disables this override.
     */
    fun setColorAfter(pos: Double?, @ColorInt color: Int) {
        afterPos = pos
        afterColor = color
        postInvalidate()
    }

    fun setColorBefore(pos: Double?, @ColorInt color: Int) {
        beforePos = pos
        beforeColor = color
        postInvalidate()
    }

}
