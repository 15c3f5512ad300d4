/*
 * Draws a circular progress ring: a full oval in the background color and, over it, an arc from
 * the top whose sweep is progress as a share of max. init reads stroke width, progress, both
 * colors and the bounds from styled attributes and builds the two stroke paints once. onMeasure
 * squares the view and fits the oval inside it. setProgressWithAnimation moves progress through
 * its setter, which redraws on each change.
 */
package com.valdelin.demo.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.valdelin.demo.R;

public class LargeProgressBar extends View {

    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * -90 puts the arc's start at the top, since drawArc measures angles clockwise from the 3
     * o'clock position.
     */
    private int startAngle = -90;
    private int color = Color.DKGRAY;
    private int backgroundColor;
    private Paint foregroundPaint;
    private Paint backgroundPaint;
    private RectF rectF;

    public LargeProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private void init(Context context, AttributeSet attributeSet) {
        rectF = new RectF();
        // The array must be recycled after reading; the finally block does so even when a read
        // throws.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CircleProgressBar, 0, 0);

        // Indices into the CircleProgressBar styleable
        try {
            strokeWidth = typedArray.getDimension(3, strokeWidth);
            progress = typedArray.getFloat(2, progress);
            backgroundColor = typedArray.getInt(4, backgroundColor);
            color = typedArray.getInt(5, color);
            min = typedArray.getInt(1, min);
            max = typedArray.getInt(0, max);
        } finally {
            typedArray.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(rectF, backgroundPaint);
        // Sweep in degrees, e.g. progress 25 with max 100 gives 360 * 25 / 100 = 90, a quarter
        // ring.
        float angle = 360 * progress / max;
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller side sets both sides, so the oval is a circle.
        final int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        // Inset by half the stroke because a stroke is centred on its path; e.g. size 200 and
        // stroke 4 give a box from 2 to 198, so the ring just touches the view's edges.
        rectF.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, min - strokeWidth / 2, min - strokeWidth / 2);
    }

    public void setProgressWithAnimation(float progress, int duration) {
        // The animator finds setProgress and getProgress by the name "progress" and starts from
        // the current value, so each frame goes through the setter's invalidate.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "progress", progress);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
    }
}
