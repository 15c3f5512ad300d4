/*
 * Holds named graph painters in two maps, one for signals and one for spectrums.
 * DisplayThread.IsSignal decides, on each call, which map Update and Draw use. Update calls
 * drawToTemp on each selected painter with currentAmplitude. Draw wipes the canvas and calls
 * drawToCanvas on each selected painter. clear resets every painter in both maps, whichever mode
 * is active.
 */
package com.valdelin.demo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.valdelin.demo.signalpainter.IGraphPainter;

import java.util.HashMap;
import java.util.Map;

public class SignalView implements IDisplayThreadPainter {
    public int maxAmplitude = 200;
    /**
     * Starts equal to maxAmplitude, 200; later changes to maxAmplitude do not move it.
     */
    public int currentAmplitude = maxAmplitude;

    public int currentSamples = 2;
    public int maxSamples = 2500;
    public int minSamples = 10;

    public Map<String, IGraphPainter> signals;
    public Map<String, IGraphPainter> spectrums;

    public SignalView() {
        signals = new HashMap<>();
        spectrums = new HashMap<>();
    }

    @Override
    public void clear() {

        if (signals != null) {
            for(IGraphPainter grPainter : signals.values()){
                grPainter.clear();
            }
        }

        if (spectrums != null) {
            for(IGraphPainter grPainter : spectrums.values()){
                grPainter.clear();
            }
        }
    }

    @Override
    public void Update() {

        if(DisplayThread.IsSignal()) {
            if (signals != null) {
                for(IGraphPainter grPainter : signals.values()){
                    grPainter.drawToTemp(currentAmplitude);
                }
            }
        } else {
            if (spectrums != null) {
                for (IGraphPainter grPainter : spectrums.values()) {
                    grPainter.drawToTemp(currentAmplitude);
                }
            }
        }
    }

    @Override
    public void Draw(Canvas canvas) {
        // CLEAR mode sets every pixel to transparent, so no part of the previous frame shows under
        // the new one.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if(DisplayThread.IsSignal()) {
            if (signals != null) {
                for(IGraphPainter grPainter : signals.values()){
                    grPainter.drawToCanvas(canvas);
                }
            }
        } else {
            if (spectrums != null) {
                for(IGraphPainter grPainter : spectrums.values()){
                    grPainter.drawToCanvas(canvas);
                }
            }
        }
    }
}
