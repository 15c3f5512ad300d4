/*
 * Contract for a channel painter: accept channel data, artifact zones or random samples, render
 * off-screen, then copy onto a canvas.
 */
package com.valdelin.demo.signalpainter;

import android.graphics.Canvas;

import com.britedex.extensions.channels.eeg.ArtifactZone;

public interface IGraphPainter {

    void setSamplesCount(int samplesCount);

    void drawToTemp(int signalScaleFactor);

    void drawToCanvas(Canvas canvas);

    void setChannelData(Double[] data, double time);

    void setArtifactData(ArtifactZone[] artifactZones);

    void clear();

    void randomizeSignal(int maxValue);
}
