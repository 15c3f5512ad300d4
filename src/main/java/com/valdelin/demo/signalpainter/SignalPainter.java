/*
 * Turns buffered channel values into a polyline with a tinted stroke, shaded artifact bands, a
 * centre axis, a caption and, for one channel, time labels. setChannelData and setArtifactData
 * shift new data into fixed-size buffers under lockObject. drawToTemp snapshots those buffers,
 * converts the newest samplesCount values to pixel offsets and paints everything into a fresh
 * bitmap in a fixed order. drawToCanvas copies that bitmap onto the screen at mRect's position,
 * and clear releases the bitmaps. The visible window runs from mViewTime - samplesCount / 250.0 to
 * mViewTime and is shared by the sample, artifact and label layouts.
 */
package com.valdelin.demo.signalpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import androidx.core.content.res.ResourcesCompat;

import com.valdelin.demo.DisplayThread;
import com.valdelin.demo.R;
import com.valdelin.demo.utils.Settings;
import com.britedex.extensions.channels.eeg.ArtifactType;
import com.britedex.extensions.channels.eeg.ArtifactZone;
import com.britedex.extensions.channels.eeg.SourceChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints one channel, chosen by caption. The "O2" channel is shifted up, reserves a strip at the
 * bottom and also draws the time labels. Real data arrives through setChannelData and
 * setArtifactData; fake mode fills the samples with randomizeSignal.
 */
public class SignalPainter extends GraphPainter implements IGraphPainter {

    /**
     * Capacity of the zonesData buffer; a larger batch keeps only its last entries.
     */
    private int maxArtifactCount = 50;
    /**
     * Bands rebuilt each frame from zonesData; stays null until the first non-empty artifact
     * buffer is processed.
     */
    private List<ArtifactBackZone> artifactZones;

    /**
     * The newest channelBuffer samples and maxArtifactCount zones, the oldest first.
     */
    private final static int channelBuffer = 2500;
    private Double[] signalData;
    private ArtifactZone[] zonesData;

    public SignalPainter(Rect rect, int samplesCount, String caption, Context context) {
        super(rect, samplesCount, caption, context);


        setSamplesCount(samplesCount);
    }

    /**
     * Replaces samples with a zeroed array of the new length, so the trace is flat until data or
     * random values arrive.
     */
    public void setSamplesCount(int samplesCount) {
        synchronized (lockObject) {
            this.samplesCount = samplesCount;
            samples = new int[samplesCount];
        }
    }

    /**
     * Maps value v to y so that 0 lands on the vertical centre and ±signalScaleFactor on the
     * margins. Example: height 400, margin.y 10 and factor 100 give y = 10 + 1.9 * (v + 100), so v
     * 0 gives 200, v 100 gives 390 and v -100 gives 10. Positive values therefore plot downward.
     */
    private void drawSignal(Canvas canvas, int signalScaleFactor) {

        canvas.drawARGB(0, 0, 0,255);

        synchronized (lockObject) {

            int xTextShift;
            if (DisplayThread.IsSignal()) {
                xTextShift = textWidth;
            }
            else
                xTextShift = 0;

            Path p = new Path();
            for (int i = 0; i < samples.length; i++) {
                // With width 1000, margin.x 20 and shift 65, the usable span is 895, so point 0
                // sits at x 85 and point samplesCount - 1 at 980, which is width minus margin.x.
                int vertX = margin.x + xTextShift +
                        (int) ((float) (width() - xTextShift - margin.x * 2) / (samplesCount - 1) * i);

                int vertY;

                // O2 is lifted by 2.5% of the screen height to clear its time-label strip.
                if (caption.equals("O2")) {
                    vertY = margin.y +
                            (int) ((float) (height() - margin.y * 2) / (signalScaleFactor * 2) * (samples[i] + signalScaleFactor)) - (int)(dm.heightPixels * 0.025);
                }
                else
                {
                    vertY = margin.y +
                            (int) ((float) (height() - margin.y * 2) / (signalScaleFactor * 2) * (samples[i] + signalScaleFactor));
                }

                // Keeps the O2 trace above the bottom strip, 5% of the screen height, where
                // drawTime writes labels.
                if (caption.equals("O2") && vertY > height() - (int) (dm.heightPixels * 0.05)) {
                    vertY = height() - (int) (dm.heightPixels * 0.05) - 1;
                }

                // Out-of-range values are clamped into the bitmap, so spikes draw as flat runs
                // along the edge.
                if (vertY > height()) {
                    vertY = height() - 1;
                }

                if (vertY < 0) {
                    vertY = 1;
                }

                if (i == 0) {
                    p.moveTo(vertX, vertY);
                } else {
                    p.lineTo(vertX, vertY);
                }
            }
            canvas.drawPath(p, mSignalPaint);
        }
    }

    /**
     * The faint centre line matches the y of a zero sample. The caption is drawn at full opacity
     * with its right edge at margin.x plus half the shift, and its baseline half a font height
     * below the centre.
     */
    private void drawAxes(Canvas canvas)
    {
        int xTextShift;
        if (DisplayThread.IsSignal()) {
            xTextShift = textWidth;
        }
        else
            xTextShift = 0;

        // Reset every frame because the caption and drawTime leave mTextPaint fully opaque.
        mTextPaint.setAlpha(128);
        int centerY = height() / 2;

        if (caption.equals("O2"))
        {
            canvas.drawLine(margin.x + xTextShift, centerY - (int)(dm.heightPixels * 0.025), width() - margin.x, centerY - (int)(dm.heightPixels * 0.025), mTextPaint);
        }
        else
        {
            canvas.drawLine(margin.x + xTextShift, centerY, width() - margin.x, centerY, mTextPaint);
        }

        // drawTime halves the text size, so the full size is restored for the caption.
        mTextPaint.setTextSize(fontHeight);
        Typeface font2 = ResourcesCompat.getFont(context, R.font.sourcesanspro_bold);
        mTextPaint.setTypeface(font2);

        float textLength = mTextPaint.measureText(caption);

        mTextPaint.setAlpha(255);
        if (caption.equals("O2")) {
            canvas.drawText(caption, margin.x + (float)xTextShift / 2 - textLength, (float)height()/2 + ((float)fontHeight / 2) - (int)(dm.heightPixels * 0.025), mTextPaint);
        }
        else
        {
            canvas.drawText(caption, margin.x + (float)xTextShift / 2 - textLength, (float)height()/2 + ((float)fontHeight / 2), mTextPaint);
        }
    }

    private void drawArtifact(List<ArtifactBackZone> artifactZones, Canvas canvas)
    {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (ArtifactBackZone ef : artifactZones) {
            p.setColor(ef.color);
            canvas.drawRect(ef.rect, p);
        }
    }

    /**
     * Labels each whole unit in the window. Example: samplesCount 1000 and mViewTime 10.5 give a
     * window start of 6.5, lowerBound 6 and five marks, 6 to 10. Mark 7 sits (7 - 6.5) / 4 = 0.125
     * of the plot width from the left, and mark 6 falls left of the plot start.
     */
    private void drawTime(Canvas canvas)
    {
        int xTextShift;
        if (DisplayThread.IsSignal()) {
            xTextShift = textWidth;
        }
        else
            xTextShift = 0;

        Typeface font = ResourcesCompat.getFont(context, R.font.sourcesanspro_regular);
        mTextPaint.setTypeface(font);
        mTextPaint.setTextSize((float)fontHeight / 2);
        mTextPaint.setAlpha(255);

        double minutes;
        double lowerBound;
        int metka;

        lowerBound = Math.floor(mViewTime - (float)samplesCount / 250.0f);

        minutes = mViewTime - (float)samplesCount / 250.0f;

        metka = samplesCount / 250 + 1;


        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        double drawPos;
        for (int i = 0; i < metka; i++) {
            double markTime = i + lowerBound;

            drawPos = (width() - margin.x * 2 - xTextShift)
                    * ((markTime - minutes) / (samplesCount / 250.0));

            // Splits the mark into minutes and seconds for an m:ss label, so 75 becomes 1:15.
            int curTime = (int)markTime;
            int curMinute = curTime / 60;
            int sec = Math.abs(curTime - curMinute * 60);

            String stringMinutes = String.format("%s%d:%02d", markTime >= 0.0 ? "" : "-", curMinute, sec);
            // Marks before time zero are left blank.
            if (markTime < 0.0) {
                stringMinutes = "";
            }
            Rect textRect = new Rect();

            canvas.drawText(stringMinutes, (float)(margin.x + xTextShift) + (float)drawPos - textRect.width() / 2.0f,
                    (float)height() - (float)(displayMetrics.heightPixels * 0.025) + margin.y + textRect.height(), mTextPaint);
        }
    }

    private void drawText(Canvas canvas, String text)
    {
        Typeface font = ResourcesCompat.getFont(context, R.font.sourcesanspro_regular);
        mTextPaint.setTypeface(font);
        mTextPaint.setTextSize(fontHeight);
        mTextPaint.setAlpha(255);

        canvas.drawText(text, width() / 2, height() / 2, mTextPaint);
    }

    /**
     * Allocates a new bitmap each call and paints in this order: signal, gradient tint, artifact
     * bands, O2 time labels, then axes and caption. The tint must follow the signal and come
     * before the bands, since SRC_IN would repaint the bands in gradient colour.
     */
    public void drawToTemp(int signalScaleFactor) {
        temp = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);

        // In real mode with no channel data yet, only a "No data" message is drawn and stale bands
        // are dropped.
        if (!Settings.getInstance().isFake() && signalData == null) {
            if (artifactZones != null) {
                artifactZones.clear();
            }
            drawText(canvas, "No data");

        }
        else {

            // Fake mode skips rebuilding, so samples keep whatever randomizeSignal last wrote.
            if (!Settings.getInstance().isFake()) {
                if (artifactZones != null) {
                    // Cleared first because setArtifactList leaves the list untouched when there
                    // are no zones, which would otherwise redraw old bands.
                    artifactZones.clear();
                }

                setArtifactList();

                calculateSamples(signalScaleFactor);
            }


            drawSignal(canvas, signalScaleFactor);

            composeBitmaps(canvas);

            if (artifactZones != null) {
                drawArtifact(artifactZones, canvas);
            }

            if (caption.equals("O2")) {
                drawTime(canvas);
            }

            drawAxes(canvas);
        }
    }

    /**
     * Works on a clone of zonesData taken under the lock, so writers can keep shifting the buffer
     * meanwhile. Each zone is widened by 1.0, dropped if wholly outside the window, clipped to it
     * and mapped to x like the samples. Example: window 6 to 10, zone at 5 lasting 2 becomes 5 to
     * 8 and is clipped to 6 to 8; with a span of 895 starting at 85 it covers x 85 to 532.5.
     */
    private void setArtifactList() {

        ArtifactZone[] artifactZonesArr;
        synchronized (lockObject) {
            artifactZonesArr = zonesData == null ? null : zonesData.clone();
        }

        if (artifactZonesArr != null)
        {
            if (artifactZonesArr.length != 0) {

                double lowerBound = mViewTime - samplesCount / 250.0;
                artifactZones = new ArrayList<>();


                for (int i = 0; i < artifactZonesArr.length; i++) {


                    if (artifactZonesArr[i] != null) {

                        double startTime = artifactZonesArr[i].Time;
                        double duration = artifactZonesArr[i].Duration;
                        ArtifactType type = artifactZonesArr[i].Type;
                        SourceChannel[] channels = artifactZonesArr[i].Channels;

                        duration += 1.0;

                        double rightBound = samplesCount / 250.0 + lowerBound;

                        if (startTime + duration < lowerBound) {  //не видно, пропускаем
                            // Clearing the slot only touches the local clone; zonesData still
                            // holds the zone.
                            artifactZonesArr[i] = null;
                        } else if (startTime > rightBound) {  //не видно, пропускаем
                            artifactZonesArr[i] = null;
                        } else {
                            double evStart = startTime;
                            double evDur = duration;

                            if (evStart < lowerBound) { //обрезаем левый кусок
                                double diff = lowerBound - startTime;
                                evStart += diff;  //start в любом случае не меньше lowerBound
                                evDur -= diff;
                            }

                            if (evStart + evDur > rightBound) { //обрезаем правый кусок
                                evDur = rightBound - evStart; //end в любом случае не больше rightBound
                            }

                            int xTextShift;
                            if (DisplayThread.IsSignal()) {
                                xTextShift = textWidth;
                            } else
                                xTextShift = 0;

                            double leftX = margin.x + xTextShift + (((evStart - lowerBound) / (samplesCount / 250.0)) * (width() - xTextShift - margin.x * 2));
                            double rightX = margin.x + xTextShift + (((evStart + evDur - lowerBound) / (samplesCount / 250.0)) * (width() - xTextShift - margin.x * 2));

                            // Default band colour; Blink and Brux get their own, all at alpha 85
                            // so the trace stays visible.
                            int zoneColor = Color.argb(85, 255, 113, 19);
                            switch (type) {
                                case Blink:
                                    zoneColor = Color.argb(85, 128, 128, 133);
                                    break;
                                case Brux:
                                    zoneColor = Color.argb(85, 255, 0, 0);
                                    break;
                                default:
                                    break;
                            }

                            // Adds one band for each listed channel entry that matches this
                            // painter's caption.
                            for (SourceChannel ch : channels) {
                                if (ch == SourceChannel.T3 && caption.equals("T3")) {
                                    RectF rect = new RectF((float) leftX, 0, (float) rightX, height());
                                    ArtifactBackZone backZone = new ArtifactBackZone(zoneColor, rect);
                                    artifactZones.add(backZone);
                                }

                                if (ch == SourceChannel.T4 && caption.equals("T4")) {
                                    RectF rect = new RectF((float) leftX, 0, (float) rightX, height());
                                    ArtifactBackZone backZone = new ArtifactBackZone(zoneColor, rect);
                                    artifactZones.add(backZone);
                                }

                                if (ch == SourceChannel.O1 && caption.equals("O1")) {
                                    RectF rect = new RectF((float) leftX, 0, (float) rightX, height());
                                    ArtifactBackZone backZone = new ArtifactBackZone(zoneColor, rect);
                                    artifactZones.add(backZone);
                                }

                                if (ch == SourceChannel.O2 && caption.equals("O2")) {
                                    // O2 bands stop above the label strip at the bottom.
                                    RectF rect = new RectF((float) leftX, 0, (float) rightX, height() - (float) ((float) dm.heightPixels * 0.05));
                                    ArtifactBackZone backZone = new ArtifactBackZone(zoneColor, rect);
                                    artifactZones.add(backZone);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Snapshots under the lock and converts outside it; setSamples takes the lock again to publish
     * the result.
     */
    private void calculateSamples(int signalScaleFactor)
    {
        Double[] data;
        synchronized (lockObject) {
            data = signalData == null ? null : signalData.clone();
        }

        if (data != null) {
            setSamples(reloadSignal(data, samplesCount, signalScaleFactor));
        }
    }

    /**
     * Takes the newest min(length, maxSamples) values and right-aligns them, so a short buffer
     * leaves zeros on the left. Example: with 2500 buffered and 1000 wanted, copying starts at
     * index 1500.
     */
    private int[] reloadSignal(Double[] lastSamples, final int maxSamples, final int signalScaleFactor) {

        int[] samples = new int[maxSamples];

        // take at most maxSamples of the latest values
        int samplesCnt = lastSamples.length;
        if (maxSamples <= samplesCnt) {
            samplesCnt = maxSamples;
        }

        if (samplesCnt > 0) {
            Double[] arr = new Double[samplesCnt];

            System.arraycopy(lastSamples, lastSamples.length - samplesCnt, arr, 0, samplesCnt);

            int[] convSignal = convertSignal(arr, signalScaleFactor);

            // right-align the converted values in the result
            int startIndexArr = samples.length - convSignal.length;
            if (startIndexArr >= 0)
                for (int i = startIndexArr; i < samples.length; i++) {
                    samples[i] = convSignal[i - startIndexArr];
                }
        }

        return samples;
    }

    /**
     * Multiplies each value by 1E6, divides by signalScaleFactor and multiplies by the bitmap
     * height; null slots become 0. Example: 5E-5 with factor 100 and height 400 gives 200.
     */
    private int[] convertSignal(Double[] lastData, final int signalScaleFactor) {
        int[] result = new int[lastData.length];

        for (int i = 0; i < result.length; i++) {
            if (lastData[i] == null) {
                result[i] = 0;
            } else {
                result[i] = (int)(lastData[i] * 1E6 / signalScaleFactor * height());
            }
        }

        return result;
    }

    /**
     * Does nothing before the first drawToTemp. Otherwise it bumps this caption's counter in
     * Settings, then copies the bitmap to mRect's top-left corner.
     */
    public void drawToCanvas(Canvas canvas) {
        if (temp != null) {
            Integer iUpd = Settings.getInstance().drawSignalUpdate.get(caption) + 1;
            Settings.getInstance().drawSignalUpdate.put(caption, iUpd);
            canvas.drawBitmap(temp, mRect.left, mRect.top, mImagePaint);
        }
    }

    /**
     * Shifts the batch in at the tail of the sample window; time is the batch start in seconds.
     */
    @Override
    public void setChannelData(Double[] data, double time) {
        // Example: a batch of 100 slides the buffer left by 100 and fills the last 100 slots,
        // while a batch of 3000 keeps only its last 2500. Slots never written stay null and plot
        // as 0.
        synchronized (lockObject) {
            if (signalData == null) {
                signalData = new Double[channelBuffer];
            }
            int count = Math.min(data.length, channelBuffer);
            System.arraycopy(signalData, count, signalData, 0, channelBuffer - count);
            System.arraycopy(data, data.length - count, signalData, channelBuffer - count, count);
            mViewTime = time;
        }
    }

    @Override
    public void setArtifactData(ArtifactZone[] zones) {
        // Same sliding scheme as setChannelData with maxArtifactCount slots; unused slots stay
        // null and are skipped when bands are built.
        synchronized (lockObject) {
            if (zonesData == null) {
                zonesData = new ArtifactZone[maxArtifactCount];
            }
            int count = Math.min(zones.length, maxArtifactCount);
            System.arraycopy(zonesData, count, zonesData, 0, maxArtifactCount - count);
            System.arraycopy(zones, zones.length - count, zonesData, maxArtifactCount - count, count);
        }
    }

    /**
     * Random samples within half the amplitude range either side of the axis.
     */
    @Override
    public void randomizeSignal(int maxValue) {
        // nextInt(maxValue) lies in 0 to maxValue - 1, so maxValue 100 gives -50 to 49; maxValue
        // must be positive.
        synchronized (lockObject) {
            for (int i = 0; i < samples.length; i++) {
                samples[i] = random.nextInt(maxValue) - maxValue / 2;
            }
        }
    }

    @Override
    public void clear() {
        // composeBitmaps recreates the recycled gradient on the next frame, and drawToTemp
        // allocates a new temp.
        if (temp != null) {
            temp.recycle();
        }
        if (mGradient != null) {
            mGradient.recycle();
        }
    }
}
