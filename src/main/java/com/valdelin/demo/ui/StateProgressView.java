/*
 * Draws a circular progress ring with a percentage label and animates it to one component of the
 * emotional state published through Settings. Stroke, colour and limits come from
 * CircleProgressBar attributes. The gradient centre and text size follow the view width, taken
 * from layout_width, or from onSizeChanged when layout_width is not fixed in pixels. While
 * attached, the view is subscribed to onRealEmotionalStateChanged; each notification starts a
 * linear 1500 ms animation towards the value chosen by mEmotionalStateToShow. onMeasure forces a
 * square shape and sets the rectangle onDraw uses.
 */
package com.valdelin.demo.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.core.content.res.ResourcesCompat;

import com.valdelin.demo.R;
import com.valdelin.demo.utils.Settings;
import com.britedex.common.INotificationCallback;
import com.britedex.extensions.channels.eeg.EmotionalState;

public class StateProgressView extends View {

    private int backgroundColor;
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int startAngle = -90;
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private Paint textPaint;
    private RectF rectF;

    /**
     * Empty is the default and has no case in the switch, so a bar that is never assigned a state
     * animates to 0.
     */
    public enum EmotionalStateToShow {Relax, Attention, Stress, Meditation, Empty}
    public EmotionalStateToShow mEmotionalStateToShow = EmotionalStateToShow.Empty;

    public StateProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * getProgress and setProgress form the property that ObjectAnimator drives by the name
     * progress. setProgress invalidates, so each animation frame redraws the ring.
     */
    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        this.rectF = new RectF();

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);
        try {
            // attribute indices within R.styleable.CircleProgressBar
            this.strokeWidth = array.getDimension(3, this.strokeWidth);
            this.progress = array.getFloat(2, this.progress);

            // Without this attribute backgroundColor stays 0, fully transparent, so the background
            // ring is not seen.
            this.backgroundColor = array.getInt(4, backgroundColor);
            this.min = array.getInt(1, this.min);
            this.max = array.getInt(0, this.max);
        } finally {
            array.recycle();
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width, // 0
                android.R.attr.layout_height // 1
        });

        int width;
        try {
            // getLayoutDimension returns pixels for a fixed size, or the negative MATCH_PARENT
            // (-1) or WRAP_CONTENT (-2) constant; MATCH_PARENT is also the default when the
            // attribute is absent. The height read below is discarded.
            width = typedArray.getLayoutDimension(0,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            typedArray.getLayoutDimension(1,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } finally {
            typedArray.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = new int[] {getResources().getColor(R.color.light_light_orange), getResources().getColor(R.color.rich_orange)};
        // The centre is half the width on both axes, which matches the square that onMeasure sets.
        // Rotating 270 degrees about it moves the gradient's start from 3 o'clock to 12 o'clock,
        // where the arc starts (startAngle -90). A negative width here gives a wrong centre until
        // onSizeChanged replaces the shader.
        SweepGradient sweepGradient = new SweepGradient(width * 0.5f, width * 0.5f, colors, null);
        Matrix matrix = new Matrix();
        matrix.preRotate(270, width*0.5f, width*0.5f);
        sweepGradient.setLocalMatrix(matrix);
        foregroundPaint.setShader(sweepGradient);

        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(getResources().getColor(R.color.light_orange));
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sourcesanspro_regular));

        // The text size is 20% of the width: a width of 200 px gives 40.
        textPaint.setTextSize((int)(width*0.2));
        layoutWidth = width;
    }

    // layout_width in pixels, or MATCH_PARENT / WRAP_CONTENT, which onSizeChanged replaces.
    private int layoutWidth;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fixed pixel width keeps the shader and text size built in init, even if w differs from
        // it.
        if (layoutWidth < 0) {
            int[] colors = new int[] {getResources().getColor(R.color.light_light_orange), getResources().getColor(R.color.rich_orange)};
            SweepGradient sweepGradient = new SweepGradient(w * 0.5f, w * 0.5f, colors, null);
            Matrix matrix = new Matrix();
            matrix.preRotate(270, w * 0.5f, w * 0.5f);
            sweepGradient.setLocalMatrix(matrix);
            foregroundPaint.setShader(sweepGradient);
            textPaint.setTextSize((int)(w * 0.2));
        }
    }

    // Every attached instance animates to the value chosen by mEmotionalStateToShow. Empty
    // yields 0.
    private final INotificationCallback<EmotionalState> stateCallback = (sender, data) -> {
        setProgressWithAnimation(data);
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing on attach and unsubscribing on detach keep the callback registered only
        // while the view is in a window.
        Settings.getInstance().onRealEmotionalStateChanged.subscribe(stateCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The notifier is a singleton, so a view left subscribed would be kept alive.
        Settings.getInstance().onRealEmotionalStateChanged.unsubscribe(stateCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(rectF, backgroundPaint);
        // progress 25 with max 100 gives a 90 degree sweep, and 100 gives a full circle.
        float sweepAngle = (360 * progress) / max;
        int progressStr = (int)progress;
        int paddingText = 0;
        // The text x position is half the inner width (rect width minus stroke); one-digit values
        // are moved right by half their measured width, and values of 100 or more are moved left
        // by half the width of "%". With rect width 196 and stroke 4, the base is 96.
        if(progressStr < 10) paddingText = (int)((rectF.width()-strokeWidth)/2)+(int)(textPaint.measureText(""+progressStr)/2);
        else if(progressStr < 100) paddingText = (int)((rectF.width()-strokeWidth)/2);
        else paddingText = (int)(((rectF.width()-strokeWidth)/2))-((int)(textPaint.measureText("%")/2));
        // The baseline is half of the rect height plus twice the stroke: height 196 and stroke 4
        // give (196 + 8) / 2 = 102.
        int height = (int) ((rectF.height() + (strokeWidth*2))/2);
        canvas.drawText(progressStr+"%", paddingText , height , textPaint);
        // Drawn after the text, clockwise from 12 o'clock.
        canvas.drawArc(rectF, startAngle, sweepAngle, false, foregroundPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller side sets both sides: 300 by 200 becomes 200 by 200.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        // The rectangle is inset by half the stroke so that the stroke stays inside the view:
        // stroke 4 on 200 gives (2, 2, 198, 198).
        this.rectF.set(0f + strokeWidth / 2, 0f + strokeWidth / 2,
                min - strokeWidth / 2, min - strokeWidth / 2);
    }

    public void setEmotionalStateToShow(EmotionalStateToShow value) {
        mEmotionalStateToShow = value;
    }

    public void setProgressWithAnimation(float progress) {
        // Animates from the current progress to the given value over 1500 ms at constant speed.
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "progress", progress);
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Picks one double field of the state by mEmotionalStateToShow and casts it to float before
     * animating, the same way as the other overload.
     */
    public void setProgressWithAnimation(EmotionalState state) {

        float progress = 0;
        switch (mEmotionalStateToShow) {
            case Relax:
                progress = (float) state.Relax;
                break;
            case Attention:
                progress = (float) state.Attention;
                break;
            case Stress:
                progress = (float) state.Stress;
                break;
            case Meditation:
                progress = (float) state.Meditation;
                break;
        }

        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "progress", progress);
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }
}
