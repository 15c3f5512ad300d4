/*
 * Fills an image's shape from the bottom up by a percent. A one-pixel-wide column, the light_gray
 * color above a cut row and a stored vertical gradient below it, is stretched across the width and
 * then cut to the shape of the mask drawable. setData reads the layout sizes in pixels and, when
 * both are positive, renders the shape and samples the gradient once into bitmaps that onDraw
 * reuses. setPercent stores the value and redraws, and clear recycles the two kept bitmaps.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.valdelin.demo.R;

public class PercentAlphaView extends AppCompatImageView {
    private static final String TAG = "BrainBitDemo";

    /**
     * Reused by every onDraw, so drawing allocates no Rect objects.
     */
    private Rect rectSrc = new Rect();
    private Rect rectDst = new Rect();

    private Bitmap mImageBitmap;
    private Bitmap mResultImage;
    private Paint mImagePaint;
    private DisplayMetrics mMetrics;

    private float percents = 0;
    private Canvas mResultCanvas;
    /**
     * One color per row, read from the gradient drawable in setData; prepareMask uses it below the
     * cut row.
     */
    private int[] gradient;
    private int mWidth = 0;
    private int mHeight = 0;

    public PercentAlphaView(Context context) {
        super(context);
        setData(context, null);
    }

    public PercentAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setData(context, attrs);
    }

    public PercentAlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setData(context, attrs);
    }

    private void setData(Context context, AttributeSet attrs) {
        mMetrics = context.getResources().getDisplayMetrics();
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.layout_width,    //0
                    android.R.attr.layout_height    //1
            });
            // getLayoutDimension gives the pixel size for a fixed dimension, a negative constant
            // for match_parent or wrap_content, and -1 when the attribute is absent.
            mWidth = a.getLayoutDimension(0, -1);
            mHeight = a.getLayoutDimension(1, -1);
            a.recycle();
        }

        // The bitmaps and the result canvas exist only when both sizes are pixel sizes; without
        // them onDraw draws the plain image.
        if(mWidth > 0 && mHeight > 0) {
            Drawable d = getResources().getDrawable(R.drawable.ic_meditation_mask);
            Canvas c = new Canvas();
            mImageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            c.setBitmap(mImageBitmap);
            d.setBounds(0, 0, mWidth, mHeight);
            d.draw(c);

            d = getResources().getDrawable(R.drawable.light_background_gradient);
            c = new Canvas();
            Bitmap b = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            c.setBitmap(b);
            // Drawn only one pixel wide, because only column 0 is read back.
            d.setBounds(0, 0, 1, mHeight);
            d.draw(c);
            gradient = new int[mHeight];
            // Reads column 0, rows 0 to mHeight - 1, with a stride of 1, so gradient gets one int
            // per row; the scratch bitmap is then recycled.
            b.getPixels(gradient, 0, 1, 0, 0, 1, mHeight);
            b.recycle();

            mResultImage = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mResultCanvas = new Canvas(mResultImage);
        }

        mImagePaint = new Paint();
        // DST_IN keeps the pixels already drawn only where the new bitmap has alpha, scaled by
        // that alpha, so drawing the shape bitmap with this paint cuts the mask to the shape.
        mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap mask = mResultCanvas != null ? prepareMask(percents) : null;
        if (mask != null) {
            rectSrc.set(0, 0, mask.getWidth(), mask.getHeight());
            // The single column is stretched to the full view width and to mHeight rows, so every
            // column repeats the same row colors.
            rectDst.set(0, 0, getWidth(), mHeight);
            mResultCanvas.drawBitmap(mask, rectSrc, rectDst, null);
            mResultCanvas.drawBitmap(mImageBitmap, 0, 0, mImagePaint);
            canvas.drawBitmap(mResultImage, 0, 0, null);
        } else {
            super.onDraw(canvas);
            Log.e(TAG, "Mask is null!");
        }
    }

    private Bitmap prepareMask(float percent) {
        // This is the row where the gray ends, e.g. mHeight 450 and percent 50 give 450 - 4.5*50 =
        // 225, so rows 0..224 are gray.
        float prog = mHeight - (mHeight/100f * percent);
        // One ARGB value per row, turned into a 1 by mHeight bitmap.
        int[] buf = new int[mHeight];
        for (int i = 0; i < mHeight - 1; i++) {
            if(i < prog){
                buf[i] = getResources().getColor(R.color.light_gray);
            }
            else {
                buf[i] = gradient[i];
            }
        }
        // The DisplayMetrics sets the new bitmap's density.
        return Bitmap.createBitmap(mMetrics, buf, 1, mHeight, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is forced to the measured width, so the view is square whatever height the layout
        // asked for.
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }

    public void setPercent(int percent) {
        this.percents = percent;
        invalidate();
    }

    public Point getDimensions() {
        return new Point(mWidth, mHeight);
    }

    /**
     * Requires that setData built both bitmaps, that is, both layout sizes were pixel sizes;
     * recycled bitmaps cannot be drawn afterwards.
     */
    public void clear() {
        mImageBitmap.recycle();
        mResultImage.recycle();
    }
}
