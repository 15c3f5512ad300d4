/*
 * Plots sleep stages over a 90-minute window: three half-hour bands of alternating gradient, a
 * dark fill above a stepped stage line, stage labels at the left and half-hour clock times along
 * the bottom. setStartTime fixes how far into the first half hour the data begins. setSamples
 * takes the whole history, one value per minute slot, places its current window and, once the last
 * slot fills, moves startTime an hour on and saves the history. showPreviousGraph redraws earlier
 * windows from that saved copy. The layout attributes, onSizeChanged and onMeasure each fill the
 * same size-derived fields.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.Nullable;

import com.valdelin.demo.R;
import com.valdelin.demo.utils.Settings;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SleepGraphView extends View{
    private SleepViewMode mSleepViewMode = SleepViewMode.Current;
    private Paint mPaint;
    private Paint mWhitePaint;
    /**
     * Baselines of the stage rows as pixel y values; addPoint maps levels onto them.
     */
    int awakeY = 0;
    int remY = 0;
    int sleepY = 0;
    int deepsleepY = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mDiagramWidth = 0;
    private int mDiagramHeight = 0;
    /**
     * Corner radius of the stage line; setSamples replaces this start value.
     */
    int mRoundRadius = 20;
    private List<PointF> mGraphPoints = new ArrayList<>();
    private Path mGraphPath;
    /**
     * Minutes in the window, one sample per slot; setData and onMeasure set it to 90.
     */
    int samplesCount = 0;
    int signalLength = 0;
    /**
     * Pixels per slot, e.g. a diagram 720 px wide gives 720 / 90 = 8.
     */
    float pxByMin = 0;

    /**
     * Epoch milliseconds behind the current window's labels; tempStartTime plays that role for
     * windows shown by showPreviousGraph.
     */
    private long startTime = 0;
    private long tempStartTime = 0;
    /**
     * offset is the first window's leading empty slots, set to the minutes past the half hour;
     * offset2 is where the current window starts in the sample history, 0 until a window fills.
     */
    int offset = 0;
    int offset2 = 0;
    long deltaTimeInMinutes = 0;
    int counter = 1;
    boolean firstOffset = true;
    boolean isEnd = false;

    /**
     * saveSamples is the history as it stood when a window last filled; tempSamples is the latest
     * history passed in.
     */
    private int [] saveSamples;
    private int [] tempSamples;

    public SleepGraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,    //0
                android.R.attr.layout_height    //1
        });
        // Negative values here stand for match_parent or wrap_content and are replaced in
        // onSizeChanged.
        mWidth = a.getLayoutDimension(0, -1);
        mHeight = a.getLayoutDimension(1, -1);
        a.recycle();
        setData();
    }

    public SleepGraphView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,    //0
                android.R.attr.layout_height    //1
        });
        mWidth = a.getLayoutDimension(0, -1);
        mHeight = a.getLayoutDimension(1, -1);
        a.recycle();
        setData();
    }

    public SleepGraphView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,    //0
                android.R.attr.layout_height    //1
        });
        mWidth = a.getLayoutDimension(0, -1);
        mHeight = a.getLayoutDimension(1, -1);
        a.recycle();
        setData();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // match_parent or wrap_content gives no size in the layout, so the laid-out one is used.
        if (mWidth < 0 || mHeight < 0) {
            mWidth = w;
            mHeight = h;
            setData();
        }
    }

    private void setData() {
        // The diagram takes 80% of the width, right of the labels, and 90% of the height, above
        // the time labels.
        mDiagramWidth = (int) (mWidth* 0.8);
        mDiagramHeight = (int) (mHeight * 0.9);

        samplesCount = 90;
        pxByMin = (float)mDiagramWidth / 90;
        // Rows at 5%, 30%, 60% and 95% of the diagram height, e.g. height 400 gives 20, 120, 240
        // and 380.
        awakeY = (int)(mDiagramHeight * 0.05);
        remY = (int)(mDiagramHeight * 0.3);
        sleepY = (int)(mDiagramHeight * 0.6);
        deepsleepY = (int)(mDiagramHeight * 0.95);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.dark_gray));

        mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setColor(Color.WHITE);
        int textSize = (int)(mWidth * 0.03);
        mWhitePaint.setTextSize(textSize);

        mGraphPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setGradient(canvas);

        if(mGraphPoints.size() != 0) {
            // The outline runs from the top edge down to the first point, along the steps, across
            // to the right edge, up to the top and back to the left corner; drawn filled, it
            // covers everything above the stage line.
            mGraphPath.reset();
            boolean first = false;
            float currentY = 0;
            for (int i = 0; i < mGraphPoints.size(); i++) {
                if (!first) {
                    // Points sit 19% of the view width from the left, next to the bands that begin
                    // at 20%.
                    float currentX = (int) (mWidth * 0.19 + mGraphPoints.get(i).x);
                    currentY = mGraphPoints.get(i).y;
                    mGraphPath.moveTo(currentX, 0);
                    mGraphPath.lineTo(currentX, currentY);
                    first = true;
                } else {
                    float currentX = (int) (mWidth * 0.19 + mGraphPoints.get(i).x);
                    currentY = mGraphPoints.get(i).y;
                    mGraphPath.lineTo(currentX, currentY);
                }
            }
            mGraphPath.lineTo(mWidth, currentY);
            mGraphPath.lineTo(mWidth, 0);
            mGraphPath.lineTo(0, 0);

            CornerPathEffect cornerPathEffect = new CornerPathEffect(mRoundRadius);
            mPaint.setPathEffect(cornerPathEffect);

            canvas.drawPath(mGraphPath, mPaint);
        }

        setLabels(canvas);
        // Current mode labels times from startTime, Previous mode from the start set by
        // showPreviousGraph.
        if(mSleepViewMode == SleepViewMode.Current)
            drawTimeLine(canvas, startTime);
        else
            drawTimeLine(canvas, tempStartTime);
        setLines(canvas);
    }

    private void setGradient(Canvas canvas) {
        // Three bands, each a third of the diagram width, from 20% of the view width to its right
        // edge; the first and third run from color2 at the top to color1 at the bottom, the middle
        // one the reverse.
        int elementWidth = mDiagramWidth / 3;
        int startX = (int) (mWidth * 0.2);
        int color1 = 0xFFFFCBAD;
        int color2 = 0xFFF15002;

        Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader shader1 = new LinearGradient(0f, 0f, 0f, mDiagramHeight, color1, color2, Shader.TileMode.CLAMP);
        emptyPaint.setShader(shader1);

        Paint emptyPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader shader2 = new LinearGradient(0f, 0f, 0f, mDiagramHeight, color2, color1, Shader.TileMode.CLAMP);
        emptyPaint2.setShader(shader2);

        boolean isEven = false;

        for (int i = 0; i < 3; i++) {
            if(isEven)
                canvas.drawRect(startX, 0, startX + elementWidth, mDiagramHeight, emptyPaint);
            else
                canvas.drawRect(startX, 0, startX + elementWidth, mDiagramHeight, emptyPaint2);
            isEven = !isEven;
            startX+= elementWidth;
        }

    }

    private void drawTimeLine(Canvas canvas, long start){
        long sT = start;
        // Rounds down to the half hour, e.g. 22:47 gives labels 22:30, 23:00, 23:30 and 00:00,
        // printed with the 12-hour hh field as 10:30, 11:00, 11:30 and 12:00.
        sT -= sT % 1800000;

        int elementWidth = mDiagramWidth / 3;
        int startX  = (int) (mWidth * 0.2);
        String time = dateToText(sT, "hh:mm");
        // Baseline at mHeight, so the times sit on the view's bottom edge.
        canvas.drawText(time, startX, mHeight,  mWhitePaint);

        for (int i = 0; i < 3; i++) {
            startX+=elementWidth;
            sT += 1800000;
            time = dateToText(sT, "hh:mm");
            canvas.drawText(time, startX, mHeight,  mWhitePaint);
        }
    }

    private String dateToText(long millis, String format) {
        Date date = new Date(millis);
        Timestamp timestamp = new Timestamp(date.getTime());
        // A new formatter per call; it uses the device's default time zone.
        SimpleDateFormat d = new SimpleDateFormat(format, new Locale("en", "UK"));
        return d.format(timestamp);
    }

    private void setLabels(Canvas canvas) {
        canvas.drawText(getResources().getString(R.string.awake), 0, awakeY, mWhitePaint);
        canvas.drawText(getResources().getString(R.string.rem), 0, remY,  mWhitePaint);
        canvas.drawText(getResources().getString(R.string.sleep), 0, sleepY,  mWhitePaint);
        canvas.drawText(getResources().getString(R.string.deep_sleep), 0, deepsleepY,  mWhitePaint);
        canvas.drawText(getResources().getString(R.string.time), 0, mHeight,  mWhitePaint);
    }

    private void setLines(Canvas canvas) {
        int elementWidth = mDiagramWidth / 3;
        int startX  = (int) (mWidth * 0.2);

        // Four lines, at the edges of the three bands and under each time label.
        canvas.drawLine(startX, 0, startX, mDiagramHeight, mWhitePaint);
        for (int i = 0; i < 3; i++) {
            startX += elementWidth;
            canvas.drawLine(startX, 0, startX, mDiagramHeight, mWhitePaint);
        }
    }

    public void setStartTime(long timeStart) {
        startTime = timeStart;

        // Minutes past the last half hour, e.g. a start at 22:47 gives 17, so the first window
        // leaves slots 0 to 16 empty.
        deltaTimeInMinutes = startTime % 1800000 / 1000 / 60;
        offset = (int) deltaTimeInMinutes;
    }

    public long getStartTime(){
        return startTime;
    }

    /**
     * Only Current mode rebuilds the shown points, but the window bookkeeping at the end runs in
     * both modes.
     */
    public void setSamples(int[] samples) {
        int[] buff = new int[samplesCount];
        if(mSleepViewMode == SleepViewMode.Current)
            mGraphPoints.clear();
        // e.g. a diagram 800 px wide gives 800 * 0.0001 * 90 = 7.2, so a radius of 7.
        mRoundRadius = (int) (mDiagramWidth*0.0001*buff.length);

        // Held so saveSamples can copy the history at the moment a window fills.
        tempSamples = new int[samples.length];
        System.arraycopy(samples, 0, tempSamples, 0, samples.length);

        if(samples.length <= samplesCount - deltaTimeInMinutes) {
            offset2 = 0;
            int[] buff2 = new int[samplesCount];
            System.arraycopy(samples, offset2, buff2, 0, samples.length);
            // e.g. offset 17 and 50 samples fill slots 17 to 66; the slots around them stay 0,
            // which addPoint puts on the diagram's bottom edge.
            System.arraycopy(buff2, 0, buff, offset, samplesCount - offset);

        } else if(samples.length > samplesCount - deltaTimeInMinutes) {
            // Once the window is full, later data is drawn from the left edge, one window at most.
            offset = 0;
            int[] buff2 = new int[samplesCount];
            System.arraycopy(samples, offset2, buff2, 0, Math.min(samplesCount, samples.length - offset2));
            System.arraycopy(buff2, 0, buff, 0, samplesCount);
        }

        float currentX = 0;
        if(mSleepViewMode == SleepViewMode.Current) {

            // Each slot adds a point one slot right of the last; a change of level first adds a
            // point at the same x, making a vertical step. E.g. levels 2, 2, 3 give (px, sleep),
            // then (px, REM) and (2px, REM).
            for (int i = 1; i < samplesCount; i++) {
                if (buff[i] == buff[i - 1]) {
                    currentX += pxByMin;
                    addPoint(currentX, buff[i]);
                } else {
                    addPoint(currentX, buff[i]);
                    currentX += pxByMin;
                    addPoint(currentX, buff[i]);
                }
            }
            invalidate();
        }

        // A nonzero last slot means the window is full. The window then moves one hour on, and
        // offset2 becomes samples.length - 30, e.g. 90 samples give 60, so the next window
        // repeats the last 30 minutes.
        if(buff[samplesCount - 1] != 0) {
            if(firstOffset)
                counter = counter;
            else
                counter++;

            startTime += 3600000;
            offset2 = samples.length - 30;

            firstOffset = false;
            saveSamples();
            Settings.getInstance().onStartSleepTimeUpdate.sendNotification(this, startTime);
        }
    }

    public void setSleepViewMode(SleepViewMode modeSleepView) {
        mSleepViewMode = modeSleepView;
    }

    /**
     * Requires setSamples to have run, since tempSamples is copied.
     */
    public void saveSamples() {
        saveSamples = new int[tempSamples.length];
        System.arraycopy(tempSamples, 0, saveSamples, 0, tempSamples.length);
    }

    public void setEnd() {
        this.isEnd = true;
    }

    public boolean getEnd(){
        return isEnd;
    }

    /**
     * Redraws the window that starts hours * 60 minutes before offset2, from the saved samples,
     * at most one window of them; its labels use tempStartTime. Requires saveSamples to have run.
     */
    public void showPreviousGraph(int hours) {
        mGraphPoints.clear();
        float currentX = 0;
        int [] buffer = new int[samplesCount];

        // A negative start means the first window, e.g. offset2 60 with hours 2 gives -60.
        int startPoint = offset2 - hours * 60;
        tempStartTime = startTime -  hours * 3600000;

        if(startPoint < 0) {
            int[] stubBuff = new int[samplesCount];
            // Rebuilds the first window's layout, samples from slot deltaTimeInMinutes on;
            // saveSamples holds at least 90 - deltaTimeInMinutes values here, because it is saved
            // only once a window has filled.
            System.arraycopy(saveSamples, 0, stubBuff, 0, samplesCount - (int)deltaTimeInMinutes);
            System.arraycopy(stubBuff, 0, buffer, (int)deltaTimeInMinutes, samplesCount - (int)deltaTimeInMinutes);
        } else {
            int[] buff2 = new int[samplesCount];

            // Copy lengths leave out the values of the hours after the requested window; after
            // setEnd, and for hours above 0, a further deltaTimeInMinutes + 30 values are left
            // out.
            if(isEnd) {
                if(hours == 0) {
                    System.arraycopy(saveSamples, startPoint, buff2, 0, Math.min(samplesCount, saveSamples.length - startPoint));
                    System.arraycopy(buff2, 0, buffer, 0, samplesCount);
                } else {
                    System.arraycopy(saveSamples, startPoint, buff2, 0, Math.min(samplesCount, saveSamples.length - (hours - 1) * 60 - ((int)deltaTimeInMinutes + 30) - startPoint));
                    System.arraycopy(buff2, 0, buffer, 0, samplesCount);
                }
            } else {
                // e.g. 133 saved values, offset2 103 and hours 1 give a start of 43 and min(90,
                // 133 - 0 - 43) = 90 values.
                System.arraycopy(saveSamples, startPoint, buff2, 0, Math.min(samplesCount, saveSamples.length - (hours - 1) * 60 - startPoint));
                System.arraycopy(buff2, 0, buffer, 0, samplesCount);
            }
        }

        // Same step construction as in setSamples, but run in either mode.
        for (int i = 1; i < samplesCount; i++) {
            if (buffer[i] == buffer[i - 1]) {
                currentX += pxByMin;
                addPoint(currentX, buffer[i]);
            } else {
                addPoint(currentX, buffer[i]);
                currentX += pxByMin;
                addPoint(currentX, buffer[i]);
            }
        }

        invalidate();
    }

    /**
     * Level 0 maps to the diagram's bottom edge, 1 to deep sleep, 2 to sleep, 3 to REM and 4 to
     * awake; any other value keeps the default PointF at (0, 0).
     */
    private void addPoint(float x, int y) {
        PointF p = new PointF();
        switch (y) {
            case 0:
                p = new PointF(x, mDiagramHeight);
                break;
            case 1:
                p = new PointF(x, deepsleepY);
                break;
            case 2:
                p = new PointF(x, sleepY);
                break;
            case 3:
                p = new PointF(x, remY);
                break;
            case 4:
                p = new PointF(x, awakeY);
                break;
        }
        mGraphPoints.add(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Size comes from the screen, 40% of its height and 96% of its width, whatever the specs
        // say; e.g. a 2000 by 1080 screen gives 800 by 1036.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mHeight = (int)(metrics.heightPixels * 0.4);
        mWidth = (int)(metrics.widthPixels * 0.96);

        mDiagramWidth = (int) (mWidth* 0.8);
        mDiagramHeight = (int) (mHeight * 0.9);

        samplesCount = 90;
        pxByMin = (float)mDiagramWidth / 90;
        awakeY = (int)(mDiagramHeight * 0.05);
        remY = (int)(mDiagramHeight * 0.3);
        sleepY = (int)(mDiagramHeight * 0.6);
        deepsleepY = (int)(mDiagramHeight * 0.95);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.dark_gray));

        mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWhitePaint.setColor(Color.WHITE);
        int textSize = (int)(mWidth * 0.03);
        mWhitePaint.setTextSize(textSize);

        // This replaces the size super.onMeasure has just set.
        setMeasuredDimension(mWidth, mHeight);
    }
}
