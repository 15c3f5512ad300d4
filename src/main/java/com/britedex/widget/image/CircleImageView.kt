/*
 * Draws its image clipped to a circle, with an optional border ring and drop shadow behind it.
 * Each image setter turns the new content into a bitmap and, once the view has a size, rebuilds
 * the BitmapShader on paint so the bitmap is scaled into the circle. onSizeChanged does the same
 * after layout, so an image set before measuring still gets its shader. canvasSize, the smaller of
 * width and height, is shared by measuring, shader building and onDraw. The border is a second
 * circle drawn with paintBorder under the image circle, and it also carries the shadow.
 */
package com.britedex.widget.image

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatImageView

import com.britedex.widget.R

class CircleImageView : AppCompatImageView {
    private lateinit var paint: Paint
    private lateinit var paintBorder: Paint
    private var image: Bitmap? = null
    private var borderWidth = 0f
    /**
     * Stays 0 until the first size change, which keeps the image setters from building a shader
     * before then.
     */
    private var canvasSize = 0
    private var shadowRadius = 0f
    private var shadowColor = Color.BLACK

    constructor(context: Context) : super(context) {
        init(context, null, null);
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, null)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * After setImageDrawable this is not null, because a null drawable is swapped for a
     * transparent ColorDrawable; setImageURI(null) and setImageResource(0) leave it null.
     */
    private val drawableInset: Drawable?
        get() {
            return drawable
        }

    /**
     * Reads the CircleImageView attributes, using defStyleAttr only when one is passed; the border
     * is on by default and the shadow off.
     */
    @SuppressLint("Recycle")
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int?) {
        paint = Paint()
        paint.isAntiAlias = true
        paintBorder = Paint()
        paintBorder.isAntiAlias = true
        setBackgroundColor(Color.TRANSPARENT)
        // apply theme attributes
        val typedArray = if (defStyleAttr != null) context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyleAttr, 0) else context.obtainStyledAttributes(attrs, R.styleable.CircleImageView)

        // border
        if (typedArray.getBoolean(R.styleable.CircleImageView_civBorder, true)) {
            // The default is DEFAULT_BORDER_WIDTH in dp converted to pixels, e.g. 4 × density 2.0
            // gives 8 px.
            val defaultBorderSize = DEFAULT_BORDER_WIDTH * getContext().resources.displayMetrics.density
            setBorderWidth(typedArray.getDimension(R.styleable.CircleImageView_civBorderWidth, defaultBorderSize))
            setBorderColor(typedArray.getColor(R.styleable.CircleImageView_civBorderColor, Color.WHITE))
        }

        // shadow
        if (typedArray.getBoolean(R.styleable.CircleImageView_civShadow, false)) {
            // The field is set first so it serves as the attribute default below; the locals hide
            // the fields, which drawShadow then overwrites.
            shadowRadius = DEFAULT_SHADOW_RADIUS
            val shadowRadius = typedArray.getDimension(R.styleable.CircleImageView_civShadowRadius, shadowRadius)
            val shadowColor = typedArray.getColor(R.styleable.CircleImageView_civShadowColor, shadowColor)
            drawShadow(shadowRadius, shadowColor)
        }
        typedArray.recycle()
    }

    /**
     * Requests layout as well as a redraw, since the width changes the circle sizes drawn in
     * onDraw.
     */
    fun setBorderWidth(borderWidth: Float) {
        this.borderWidth = borderWidth
        requestLayout()
        invalidate()
    }

    fun setBorderColor(borderColor: Int) {
        paintBorder.color = borderColor
        invalidate()
    }

    /**
     * Falls back to the default radius if the radius is still 0, then reapplies the shadow with
     * the current colour.
     */
    fun addShadow() {
        if (shadowRadius == 0f) {
            shadowRadius = DEFAULT_SHADOW_RADIUS
        }
        drawShadow(shadowRadius, shadowColor)
        invalidate()
    }

    fun setShadowRadius(shadowRadius: Float) {
        drawShadow(shadowRadius, shadowColor)
        invalidate()
    }

    fun setShadowColor(shadowColor: Int) {
        drawShadow(shadowRadius, shadowColor)
        invalidate()
    }

    override fun getScaleType(): ScaleType {
        return SCALE_TYPE
    }

    public override fun onDraw(canvas: Canvas) {
        // A null image, e.g. from a ColorDrawable that has no intrinsic size, draws nothing, not
        // even the border.
        if (image == null) {
            return
        }
        // In the layout editor canvasSize keeps the value from onSizeChanged instead of following
        // the canvas.
        if (!isInEditMode) {
            canvasSize = canvas.width
            if (canvas.height < canvasSize) {
                canvasSize = canvas.height
            }
        }
        // Example: canvasSize 200 and borderWidth 8 give 92, so both circles are centred at 100;
        // with shadowRadius 8 the border circle has radius 88 and the image circle 80, leaving an
        // 8 px ring. The value is truncated before halving.
        val circleCenter = (canvasSize - borderWidth * 2).toInt() / 2

        // Draw the border with its shadow
        canvas.drawCircle(
                circleCenter + borderWidth, circleCenter + borderWidth,
                circleCenter + borderWidth - (shadowRadius + shadowRadius / 2),
                paintBorder
        )
        // Draw the image smaller
        canvas.drawCircle(
                circleCenter + borderWidth, circleCenter + borderWidth,
                circleCenter - (shadowRadius + shadowRadius / 2),
                paint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        canvasSize = w
        if (h < canvasSize) {
            canvasSize = h
        }
        image?.let { updateBitmapShader() }
    }

    /**
     * Stores both values so later setters keep the other one, and switches the view to a software
     * layer for the shadow layer; the shadow is offset downward by half its radius.
     */
    private fun drawShadow(shadowRadius: Float, shadowColor: Int) {
        this.shadowRadius = shadowRadius
        this.shadowColor = shadowColor
        setLayerType(LAYER_TYPE_SOFTWARE, paintBorder)
        paintBorder.setShadowLayer(shadowRadius, 0f, shadowRadius / 2, shadowColor)
    }

    /**
     * A BitmapDrawable returns its own bitmap without drawing; other drawables are rendered at
     * their intrinsic size into a new ARGB_8888 bitmap. A drawable with no intrinsic size, or
     * running out of memory, yields null.
     */
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        return if (drawable == null) {
            null
        } else if (drawable is BitmapDrawable) {
            Log.i(TAG, "Bitmap drawable!")
            drawable.bitmap
        } else {
            val width = drawable.intrinsicWidth
            val height = drawable.intrinsicHeight
            if (width > 0 && height > 0) {
                try {
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bitmap
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Encountered OutOfMemoryError while generating bitmap!")
                    null
                }
            } else {
                null
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    private fun measureWidth(measureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        return if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            // With no size limit the view falls back to canvasSize, which is 0 before the first
            // size change.
            specSize
        } else canvasSize
    }

    private fun measureHeight(measureSpecHeight: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpecHeight)
        val specSize = MeasureSpec.getSize(measureSpecHeight)
        // Adds 2 px to the height, e.g. an exact 100 px spec measures 102 px tall.
        return 2 + if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            specSize
        } else canvasSize
    }

    fun updateBitmapShader() {
        if (image == null) return
        //Create a matrix that will match the bitmap's shape to the circle's shape

        val shader = BitmapShader(image!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        // A bitmap that is already a canvasSize square is drawn 1:1, with no matrix and no inset.
        if (canvasSize != image!!.width || canvasSize != image!!.height) {
            val min = Math.min(image!!.width, image!!.height)
            val matrix = Matrix()
            //This RectF is the image's shape
            val from = RectF(0f, 0f, min.toFloat(), min.toFloat()).apply {
                // Centres the largest square in the bitmap: a 400×300 image gives from =
                // (50,0)–(350,300).
                offset((image!!.width - min) / 2f, (image!!.height - min) / 2f)
            }
            //This RectF is the view's shape
            val to = RectF(0f, 0f, canvasSize.toFloat(), canvasSize.toFloat()).apply {
                // Keeps the image 12 px inside each edge: with canvasSize 200 this gives
                // (12,12)–(188,188), so a 300 px square is scaled by 176/300.
                inset(12f, 12f)
            }
            matrix.setRectToRect(from, to, Matrix.ScaleToFit.CENTER)
            //Pass the Matrix to the BitmapShader using the Bitmap
            shader.setLocalMatrix(matrix)
        }

        paint.shader = shader
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        // The bitmap is rebuilt from the drawable the superclass now holds; while canvasSize is 0,
        // the shader is built later in onSizeChanged.
        image = drawableToBitmap(drawableInset)
        if (canvasSize > 0) {
            updateBitmapShader()
        }
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        image = drawableToBitmap(drawableInset)
        if (canvasSize > 0) {
            updateBitmapShader()
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        if (drawable == null) {
            super.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            super.setImageDrawable(drawable)
        }
        image = drawableToBitmap(drawableInset)
        if (canvasSize > 0) {
            updateBitmapShader()
        }
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        // The bitmap is used as given, without going through drawableToBitmap.
        image = bm
        if (canvasSize > 0) {
            updateBitmapShader()
        }
    }

    override fun setScaleType(scaleType: ScaleType) {
        // ignore, we do our own.
    }

    companion object {
        private var DEFAULT_BORDER_WIDTH = 4f
        private var DEFAULT_SHADOW_RADIUS = 8f
        private val TAG = CircleImageView::class.java.simpleName
        /**
         * getScaleType always reports this, and setScaleType ignores any other value.
         */
        private val SCALE_TYPE = ScaleType.FIT_CENTER
    }
}
