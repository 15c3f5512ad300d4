/*
 * Paints the frequency spectrum of one EEG channel, chosen by the caption, into an off-screen
 * bitmap that drawToCanvas later copies onto the caller's canvas at the painter's rectangle. On
 * each drawToTemp call it reads a window of a SpectrumChannel ending at the view time from
 * setChannelData, then scales the bins to pixel heights. It draws the trace, four translucent
 * frequency bands and labelled axes. The channel is looked up lazily and cached in Settings by
 * caption. The sample array is sized so it covers 70 Hz at the channel's bin width. lockObject
 * keeps setSamplesCount from swapping that array while drawSignal walks it.
 */
package com.valdelin.demo.signalpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.res.ResourcesCompat;

import com.valdelin.demo.R;
import com.valdelin.demo.utils.Settings;
import com.britedex.extensions.channels.eeg.ArtifactZone;
import com.britedex.extensions.channels.eeg.EegChannel;
import com.britedex.neurosdk.channels.SpectrumChannel;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.service.conf.DevConf;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.ChannelWrap;

public class SpectrumPainter extends GraphPainter implements IGraphPainter {
    private Path spectrumPath;
    /**
     * Four translucent frequency bands, rebuilt by setRithmArea on every non-empty frame; the
     * entries stay null until the first such frame.
     */
    private GraphPainter.ArtifactBackZone[] rithmArea;
    /**
     * Null until createSpectrumChannel succeeds; setSamplesCount, setChannelData and
     * calculateSamples each retry that lookup while it is null.
     */
    private SpectrumChannel spectrumChannel;

    public SpectrumPainter(Rect rect, int samplesCount, String caption, Context context) {
        super(rect, samplesCount, caption, context);
        setSamplesCount(samplesCount);
        rithmArea = new GraphPainter.ArtifactBackZone[4];
    }

    @Override
    public void setSamplesCount(int samplesCount) {
        // In fake mode the argument is ignored and 100 samples are used. Otherwise the count also
        // ignores the argument: it is 70 Hz divided by the channel's bin width, truncated, so 0.5
        // Hz per bin gives 140.
        if (Settings.getInstance().isFake()) {
            this.samplesCount = 100;
            samples = new int[this.samplesCount];
        } else {
            if (spectrumChannel != null) {
                int sc = (int) (70.0 / spectrumChannel.hzPerSpectrumSample());
                if (sc != this.samplesCount) {
                    // The array is replaced only when the count changes, and only under
                    // lockObject.
                    synchronized (lockObject) {
                        this.samplesCount = sc;
                        samples = new int[this.samplesCount];
                    }
                }
            } else {
                // With no channel, try to attach one; on success the recursive call takes the
                // branch above, on failure the current array stays.
                if(createSpectrumChannel()){
                    setSamplesCount(samplesCount);
                }
            }
        }
    }

    private boolean createSpectrumChannel(){
        // Channels are cached by caption, so painters with the same caption share one. Only the
        // selected device is searched, and the search stops at the first address match.
        if(!Settings.getInstance().spectrumSaver.containsKey(caption)) {
            for (DevConf dev : WidgetEngine.getDevProcessList()) {
                if (dev.getAdr().equals(WidgetEngine.getSelectedDevAddress())) {

                    ChannelWrap wrap = dev.getChannel(ChannelCustomType.EegChannel, caption);

                    // The device has no EEG channel with this caption: fail without caching
                    // anything.
                    if (wrap == null) {
                        return false;
                    }

                    EegChannel c = (EegChannel) wrap.getChannel();

                    Settings.getInstance().spectrumSaver.put(caption, new SpectrumChannel(c));
                    break;
                }
            }
        }
        // Also false when no device matched the selected address, since nothing was cached then.
        spectrumChannel = Settings.getInstance().spectrumSaver.get(caption);
        if(spectrumChannel!=null){
            return true;
        } else return false;
    }

    @Override
    public void randomizeSignal(int maxSignalAmplitude) {

        // A value found in this list is swapped for its mirror entry (20 with 2000, 50 with 1000,
        // 70 with 500, 100 with 200); any other value passes through unchanged.
        int[] amplitudeRange = {20, 50, 70, 100, 200, 500, 1000, 2000};

        for (int i = 0; i < amplitudeRange.length; i++) {
            if (maxSignalAmplitude == amplitudeRange[i]) {
                maxSignalAmplitude = amplitudeRange[amplitudeRange.length - i - 1];
                break;
            }
        }

        for (int i = 0; i < samplesCount; i++) {
            samples[i] = random.nextInt(maxSignalAmplitude * 2) - maxSignalAmplitude;
        }
    }

    private void drawSignal(Canvas canvas) {
        canvas.drawARGB(0, 0, 0, 255);
        int x = 0;
        int y = 0;

        // One Path is rewound and reused for every frame.
        synchronized (lockObject) {
            if (spectrumPath == null) {
                spectrumPath = new Path();
            }
            spectrumPath.rewind();

            for (int i = 0; i < samples.length; i++) {
                // Samples are spread evenly across the inner width: width 720, margin 20 and 141
                // samples give steps of 680/140, about 4.86 px.
                x = margin.x + (int) (((width() - margin.x * 2) / (float) (samplesCount - 1)) * i);
                // Values rise from a baseline above the labels: height 300, margin.y 10 and
                // fontHeight 40 give a baseline of 260, so a sample of 100 plots at y 160.
                y = height() - (margin.y + Math.round(fontHeight / 2 * 1.5f)) - samples[i];
                // Fake values can be negative; they are pinned one pixel above the baseline rather
                // than dipping below it.
                if (Settings.getInstance().isFake()) {
                    if (y > height() - (margin.y + Math.round(fontHeight / 2 * 1.5f))) {
                        y = height() - (margin.y + Math.round(fontHeight / 2 * 1.5f)) - 1;
                    }
                }
                if (y > height()) {
                    y = height() - 1;
                }
                if (y < 0) {
                    y = 1;
                }
                // The last clamp keeps the trace out of the caption band: with fontHeight 40, a
                // sample of 250 (y 10) is drawn at y 41.
                if (y < Math.round(fontHeight)) {
                    y = Math.round(fontHeight) + 1;
                }
                if (i == 0) {
                    spectrumPath.moveTo(x, y);
                } else {
                    spectrumPath.lineTo(x, y);
                }
            }
            canvas.drawPath(spectrumPath, mSignalPaint);
        }
    }

    private void drawAxes(Canvas canvas) {
        mTextPaint.setAlpha(128);
        canvas.drawLine(margin.x, height() - 1 - Math.round(fontHeight), width() - margin.x, height() - 1 - Math.round(fontHeight), mTextPaint);

        mTextPaint.setTextSize(fontHeight);
        mTextPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sourcesanspro_bold));
        float l = mTextPaint.measureText(caption);

        mTextPaint.setAlpha(255);
        canvas.drawText(caption,(int) l / 2, (int) (fontHeight * 1.5) / 2, mTextPaint);

        String[] rithm = context.getResources().getStringArray(R.array.rithm);
        mTextPaint.setTextSize((fontHeight / 4) * 3);
        mTextPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sourcesanspro_regular));
        // The inner width is split into 35 units, about 2 Hz each since the trace spans 70 Hz.
        // Labels sit near units 1, 5, 10 and 27, one inside each band of setRithmArea, taken from
        // the array in the order 3, 2, 0, 1.
        int r_m = (width() - margin.x * 2) / 35;

        // Android treats y as the text baseline, so these labels sit on the bitmap's bottom edge.
        canvas.drawText(rithm[3], r_m + margin.x, height(), mTextPaint);
        canvas.drawText(rithm[2], r_m * 4 + r_m + margin.x, height(), mTextPaint);
        canvas.drawText(rithm[0], r_m * 7 + r_m * 3 + margin.x, height(), mTextPaint);
        canvas.drawText(rithm[1], r_m * 7 + r_m * 20 - margin.x, height(), mTextPaint);
    }

    private void drawText(Canvas canvas, String text) {
        mTextPaint.setTypeface(ResourcesCompat.getFont(context, R.font.sourcesanspro_regular));
        mTextPaint.setTextSize(fontHeight);
        mTextPaint.setAlpha(255);
        canvas.drawText(text, width() / 2, height() / 2, mTextPaint);
    }

    @Override
    public void drawToTemp(int maxSignalValue) {
        // In fake mode the channel is not read, and whatever samples already hold is drawn.
        if (!Settings.getInstance().isFake()) {
            calculateSamples(maxSignalValue);
        }
        // The bitmap and its canvas are made once, at the size current on first use, and then
        // reused; every frame first clears them to transparent.
        if (temp == null) {
            temp = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        }
        if (tempCanvas == null) {
            tempCanvas = new Canvas(temp);
        }
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (samples != null) {
            boolean emp = true;
            // A frame counts as empty when every sample is zero, which is also what reloadSpectrum
            // returns when it gets too little data.
            for (int s = 0; s < samples.length; s++) {
                if (samples[s] != 0) {
                    emp = false;
                    drawSignal(tempCanvas);
                    break;
                }
            }
            if (emp) {
                drawText(tempCanvas, "No signal");
                drawAxes(tempCanvas);
            } else{
                // Order matters: the trace goes down first, then the 0x55-alpha bands over it so
                // it shows through tinted, and the axes and labels last on top.
                composeBitmaps(tempCanvas);
                setRithmArea();
                drawRithmArea(tempCanvas);
                drawAxes(tempCanvas);}
        } else {
            drawText(tempCanvas, "No signal");
            drawAxes(tempCanvas);
        }
    }

    private void setRithmArea() {
        // Bands cover units 0–4, 4–8, 8–14 and from 14 to the right edge, between the caption band
        // and the baseline. Width 720 with margin 20 gives a unit of 19 and borders at 96, 172 and
        // 286; the last band takes the remainder up to 700.
        int r_m = (width() - margin.x * 2) / 35;
        rithmArea[0] = new GraphPainter.ArtifactBackZone(0x55ff0000, new RectF(
                margin.x, Math.round(fontHeight), r_m * 4 + margin.x,
                height() - (margin.y + Math.round((fontHeight / 2 * 1.5f)))));

        rithmArea[1] = new GraphPainter.ArtifactBackZone(0x55ff7113, new RectF(
                r_m * 4 + margin.x, Math.round(fontHeight),
                r_m * 4 + r_m * 4 + margin.x, height() - (margin.y + Math.round((fontHeight / 2 * 1.5f)))));

        rithmArea[2] = new GraphPainter.ArtifactBackZone(0x55808085, new RectF(
                r_m * 4 + r_m * 4 + margin.x, Math.round(fontHeight),
                r_m * 4 + r_m * 10 + margin.x, height() - (margin.y + Math.round((fontHeight / 2 * 1.5f)))));

        rithmArea[3] = new GraphPainter.ArtifactBackZone(0x55ff7113, new RectF(
                r_m * 4 + r_m * 10 + margin.x, Math.round(fontHeight),
                width() - margin.x, height() - (margin.y + Math.round((fontHeight / 2 * 1.5f)))));
    }

    private void drawRithmArea(Canvas rithmCanvas) {
        // setRithmArea must run first, since the array starts with null entries.
        Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (GraphPainter.ArtifactBackZone zone : rithmArea) {
            colorPaint.setColor(zone.color);
            rithmCanvas.drawRect(zone.rect, colorPaint);
        }
    }

    @Override
    public void drawToCanvas(Canvas canvas) {
        if (temp != null) {
            canvas.drawBitmap(temp, mRect.left, mRect.top, mImagePaint);
        }
    }

    @Override
    public void setChannelData(Double[] data, double viewTime) {
        // The data array is not read here; only the view time is kept, and it sets where the
        // window read by calculateSamples ends.
        mViewTime = viewTime;
        if (spectrumChannel == null) {
            if(createSpectrumChannel()){
                setSamplesCount(samplesCount);
            }
        }
    }

    @Override
    public void setArtifactData(ArtifactZone[] zones) {

    }

    private void calculateSamples(int mAverageMaxValue) {

        // The read covers the last 2500 positions up to the view time. For example, a view time of
        // 10 gives a start of 0.
        int startTime = (int)(mViewTime*250 - 250 * 10);
        // If the channel still cannot be attached, samples keep their previous values.
        if (spectrumChannel == null) {
            if(createSpectrumChannel()){
                setSamples(reloadSpectrum(spectrumChannel, startTime, 250 * 10,
                        mAverageMaxValue));
            }
        } else{
            setSamples(reloadSpectrum(spectrumChannel, startTime, 250 * 10,
                    mAverageMaxValue));
        }
    }

    private int[] reloadSpectrum(SpectrumChannel spectrumChan, long start,
                                 long length, int mAverageValue) {
        // samplesCount is refreshed from the channel's bin width on every reload.
        samplesCount = (int) (70.0 / spectrumChan.hzPerSpectrumSample());
        int[] mSamples = new int[samplesCount];
        if (length > 0) {
            float[] tempSpec = convertSpectrum(spectrumChan
                    .readFast(start, length), mAverageValue);
            // A spectrum shorter than samplesCount leaves an all-zero array, which drawToTemp
            // shows as "No signal". A longer one is cut to the bins below 70 Hz.
            if (tempSpec.length >= samplesCount) {

                for (int i = 0; i < samplesCount; i++) {
                    // Pixel heights are multiplied by 1e6 and truncated: a raw 2e-6 with a max of
                    // 100 and a plot height of 190 gives 3.8e-6, then 3.8, then 3.
                    mSamples[i] = (int) (tempSpec[i] * 1e6);
                }
            }
        }
        return mSamples;
    }

    private float[] convertSpectrum(double[] rawSpectrum,
                                    int mAverageMaxValue) {
        float[] spectrum = new float[rawSpectrum.length];
        for (int i = 0; i < spectrum.length; i++) {
            // A bin equal to mAverageMaxValue spans the plot height: height 300, margin.y 10 and
            // fontHeight 40 leave 300 - (20 + 60 + 30) = 190 px. mAverageMaxValue must be nonzero.
            spectrum[i] = (float) ((rawSpectrum[i] / mAverageMaxValue) * (height() - (margin.y * 2 +
                    Math.round(fontHeight * 1.5f) + Math.round((fontHeight / 2 * 1.5f)))));
        }

        return spectrum;
    }

    @Override
    public void clear() {
        if (temp != null) {
            temp.recycle();
        }
        if (mGradient != null) {
            mGradient.recycle();
        }
        // No drawing should follow clear, because drawAxes and drawText load fonts through
        // context, which becomes null here.
        context = null;
    }
}
