/*
 * Base painter that holds one channel's drawing state: the target rectangle, the shared paints,
 * the integer sample array and a cached gradient bitmap. The constructor checks the area and
 * sample count and prepares the paints, and subclasses fill samples and draw into their own
 * canvas. composeBitmaps tints whatever is already drawn with a vertical gradient, so it must run
 * after the signal path is stroked. lockObject guards the sample array against concurrent writers
 * and readers.
 */
package com.valdelin.demo.signalpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;

import com.valdelin.demo.utils.Settings;

import java.util.Arrays;
import java.util.Random;

public class GraphPainter {
    /**
     * Monitor for samples and subclass data buffers; setSamples, setSamplesCount and
     * randomizeSignal all take it.
     */
    Object lockObject;
    protected DisplayMetrics dm;
    protected Context context;
    protected String caption;
    protected Bitmap mGradient;
    protected int samplesCount;

    Random random;

    protected int[] samples;
    protected Bitmap temp;
    protected Canvas tempCanvas;

    protected Paint mImagePaint;
    protected Paint mTextPaint;

    private Paint composeBitmapPaint;
    private Canvas gradientCanvas;

    /**
     * Plot inset: x on the left and right, y on the top and bottom.
     */
    Point margin = new Point(20, 10);
    /**
     * Extra left shift kept for the caption column when DisplayThread.IsSignal() is true.
     */
    int textWidth = 65;
    int fontHeight = 40;

    /**
     * Filled band drawn behind the trace, holding its colour and its rectangle in bitmap
     * coordinates.
     */
    class ArtifactBackZone
    {
        public int color;
        public RectF rect;
        public ArtifactBackZone(int color, RectF rect) {
            this.color = color;
            this.rect = rect;
        }
    }

    protected double mViewTime = 0;

    private int counterEqualsData = 0;
    private static final int maxCountEqualsData = 100;
    protected Rect mRect;
    protected Paint mSignalPaint;

    /**
     * samplesCount is checked here but not stored, and it must exceed 1 because the x step divides
     * by samplesCount - 1; rect must be non-empty because width and height come from it.
     */
    GraphPainter(Rect rect, int samplesCount, String caption, Context context) {
        this.context = context;
        mRect = rect;

        lockObject = new Object();

        random = new Random();

        int width = width();
        int height = height();
        if (width <= 0 || height <= 0 ||
                samplesCount <= 1) {
            throw new IllegalArgumentException("Invalid argument");
        }
        this.caption = caption;
        mImagePaint = new Paint();
        // SRC makes the finished bitmap replace the destination pixels instead of blending over
        // them.
        mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        composeBitmapPaint = new Paint();
        // SRC_IN keeps the source only where the destination already has alpha, so the gradient
        // shows through the stroked signal and nowhere else.
        composeBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mSignalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSignalPaint.setColor(Color.WHITE);
        mSignalPaint.setAlpha(255);
        mSignalPaint.setStyle(Paint.Style.STROKE);
        mSignalPaint.setStrokeWidth(2f);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAlpha(128);
        mTextPaint.setStrokeWidth(1.0f);
        mTextPaint.setTextSize(fontHeight);

        dm = this.context.getResources().getDisplayMetrics();
    }


    protected int width() {
        return mRect.width();
    }

    protected int height() {
        return mRect.height();
    }

    /**
     * Fills the whole gradient bitmap with a top-to-bottom ramp from color1 to color2; the canvas
     * is made once and reused, so it must be reset whenever mGradient is replaced.
     */
    protected void drawGradientBitmap(int color1, int color2) {

        if (gradientCanvas == null)
            gradientCanvas = new Canvas(mGradient);

        Shader gShader = new LinearGradient(0, 0, 0, mGradient.getHeight(), color1, color2, Shader.TileMode.CLAMP);

        Paint gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gPaint.setShader(gShader);

        gradientCanvas.drawRect(0, 0, mGradient.getWidth(), mGradient.getHeight(), gPaint);
    }

    protected void composeBitmaps(Canvas canvas) {

        // Rebuilt after clear() recycles it, sized to mRect.
        if (mGradient == null || mGradient.isRecycled()) {
            int width = mRect.width();
            int height = mRect.height();

            mGradient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The cached canvas wrapped the old bitmap.
            gradientCanvas = null;

            drawGradientBitmap(0xFFD75E17, 0xFFF1A67A);
        }

        canvas.drawBitmap(mGradient, 0, 0, composeBitmapPaint);
    }

    private void checkSignalLife(int[] signal) {

        if (Arrays.equals(samples, signal)) {
            counterEqualsData++;
        }
        else {
            counterEqualsData = 0;
        }
        if (counterEqualsData == maxCountEqualsData) {
            Settings.getInstance().onSignalRestart.sendNotification(this, counterEqualsData);
        }
    }

    /**
     * Copies signal into the start of samples when it fits; if samples is still null it first
     * allocates one slot more than the signal.
     */
    protected void setSamples(int[] signal) {
        synchronized (lockObject) {
            if (samples == null)
                samples = new int[signal.length+1];

            if (samples.length < signal.length) {
                Arrays.fill(samples, 0);
            }

            else
                System.arraycopy(signal, 0, samples, 0, signal.length);
        }
    }
}
