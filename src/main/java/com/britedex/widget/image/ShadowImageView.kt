package com.britedex.widget.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import com.britedex.widget.R
import com.britedex.widget.util.ImageUtil

/**
 * A View that displays images with a blurred shadow of the image
 */
class ShadowImageView
    /**
     * Generates the one-, two- and three-argument constructors used by code and by layout
     * inflation.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
        : ImagePulseView(context, attrs, defStyle)
{
    private var bmShadow: Bitmap? = null
    private var drawableUser: Drawable? = null
    private var shadowMatrix: Matrix? = null

    // Stored in pixels.
    private var shadowRadius = 0f

    /**
     * Shadow radius; the setter takes the value in dp
     */
    var radius: Float
        get() = shadowRadius
        set(radius)
        {
            // Takes dp, but the getter returns pixels. For example, 5 dp at density 2 gives 10 px,
            // and writing that value back would give 20 px.
            shadowRadius = radius * resources.displayMetrics.density
            updateDraw()
        }

    @ColorInt
    private var shadowColor = Color.argb(Math.round(0.35f * 255f), 0, 0, 0)

    init
    {
        // shadowColor is declared above this block, so it is already set and serves as the
        // attribute default.
        init(context, attrs, defStyle)
    }

    /**
     * Get the rectangle for displaying the image, relative to this view's
     * bounds. Returns null if there is no image.
     */
    fun getImageBounds(): Rect?
    {
        return drawable?.bounds
    }

    /**
     * Reads the shadow attributes of the view.
     */
    internal fun init(context: Context, attrs: AttributeSet?, defStyle: Int)
    {
        shadowMatrix = Matrix()

        val a = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageView, defStyle, 0)
        // The 10f default is used as pixels, not scaled by density.
        shadowRadius = a.getDimension(R.styleable.ShadowImageView_siRadius, 10f)
        shadowColor = a.getColor(R.styleable.ShadowImageView_siColor, shadowColor)
        a.recycle()
    }

    /**
     * Creates a blurred, colored shadow of an image. Bitmap has to have an alpha channel
     *
     * @param src Image to create the shadow of
     * @param radius Blur radius
     * @param color Shadow color
     *
     * @return Shadow image, enlarged by the radius
     */
    fun highlightImage(src: Bitmap, radius: Float, @ColorInt color: Int): Bitmap
    {
        // Output bitmap with room for the blur
        val dest = Bitmap.createBitmap(src.width + Math.round(radius),
                src.height + Math.round(radius), Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(dest)
        mCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC_ATOP)
        val ptBlur = Paint()
        // Edit-mode previews draw the shadow unblurred.
        if (!isInEditMode) ptBlur.maskFilter = BlurMaskFilter(radius / 2f, BlurMaskFilter.Blur.NORMAL)
        val offsetXY = IntArray(2)
        // The blurred mask extends past src. offsetXY holds the offset at which to draw it so it
        // stays aligned.
        val bmAlpha = src.extractAlpha(ptBlur, offsetXY)

        // Apply color to shadow image
        val ptFill = Paint()
        ptFill.color = color

        // Draw the shadow
        mCanvas.translate(radius * 0.5f, radius * 0.5f)
        // The paint color tints the alpha-only mask.
        mCanvas.drawBitmap(bmAlpha, offsetXY[0].toFloat(), offsetXY[1].toFloat(), ptFill)
        bmAlpha.recycle()

        return dest
    }

    fun getScaleImage(src: Bitmap, radius: Float): Bitmap
    {
        val dest = Bitmap.createBitmap(src.width + Math.round(radius),
                src.height + Math.round(radius), Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(dest)
        // Same offset as the shadow, so the image sits exactly over it.
        mCanvas.translate(radius * 0.5f, radius * 0.5f)
        mCanvas.drawBitmap(src, 0f, 0f, null)
        return dest
    }

    private fun updateDraw()
    {
        val drawable = drawableUser
        // Before layout there is no size, and without a drawable there is no shadow.
        if (drawable == null || width <= 0 || height <= 0)
        {
            bmShadow = null
            return
        }

        val fWidth = width.toFloat()
        val fHeight = height.toFloat()
        val bmWidth = drawable.intrinsicWidth.toFloat()
        val bmHeight = drawable.intrinsicHeight.toFloat()

        // Fit-center scale. A 300x200 view with a 100x100 drawable gives a factor of 2.
        val factor = Math.min(fWidth / bmWidth, fHeight / bmHeight)
        val shadowRadius = radius
        // Shrunk by the radius, because the padding adds it back. With a factor of 2 on 100 px and
        // a radius of 20, w is 180 and the shadow is 200.
        val w = Math.round((factor * bmWidth) - shadowRadius)
        val h = Math.round((factor * bmHeight) - shadowRadius)
        val bitmap = ImageUtil.drawableToBitmap(drawable, w, h)
        bmShadow = highlightImage(bitmap, shadowRadius, shadowColor)

        // Centers the shadow in the view.
        shadowMatrix!!.setTranslate(0.5f * (fWidth - bmShadow!!.width), 0.5f * (fHeight - bmShadow!!.height))

        // The scaled copy comes back through setImageDrawable, where it is not taken as the source.
        updatingImage = true
        super.setImageBitmap(getScaleImage(bitmap, shadowRadius))
        updatingImage = false

        invalidate()
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
    }

    override fun draw(canvas: Canvas)
    {
        if (bmShadow != null)
        {
            // Drawn before super.draw so the image lands on top of the shadow.
            canvas.drawBitmap(bmShadow!!, shadowMatrix!!, null)
        }

        super.draw(canvas)
    }

    /**
     * Sets a Drawable as the content of this shadowImageView.
     *
     * @param drawable the drawable to show
     */
    override fun setImageDrawable(drawable: Drawable?)
    {
        super.setImageDrawable(drawable)
        if (updatingImage) return

        // Kept as the shadow source, and the shadow is rebuilt for it. updateDraw also runs on a
        // layout change, a radius set or a color set.
        drawableUser = drawable
        updateDraw()
    }

    private var updatingImage = false

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
    {
        super.onLayout(changed, left, top, right, bottom)
        // Rebuilt only when the bounds change.
        if (changed) updateDraw()
    }

    fun setShadowColor(@ColorInt color: Int)
    {
        shadowColor = color
        updateDraw()
    }
}
