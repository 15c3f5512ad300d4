/*
 * Tints drawables in place through their color filter and renders drawables into bitmaps.
 */
package com.britedex.widget.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

object ImageUtil {
    /**
     * A non-null color is applied with SRC_ATOP, a null color clears the filter, and a null
     * drawable comes back as null.
     */
    fun setTintDrawable(drawable: Drawable?, @ColorInt color: Int?): Drawable? {
        when {
            drawable!=null && color != null -> drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            drawable!=null -> drawable.colorFilter = null
        }
        return drawable
    }

    /**
     * A bitmap-backed drawable returns its own bitmap and ignores width and height; any other
     * drawable is drawn into a new bitmap, which is 1x1 when either size is not positive.
     */
    fun drawableToBitmap(drawable: Drawable,width:Int,height:Int): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap!=null) {
            return drawable.bitmap
        }
        val bitmap = when {
            width>0 && height >0 -> Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888)
            else ->  Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(bitmap)
        drawable.setBounds(0,0,canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
