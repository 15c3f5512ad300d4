/*
 * A small GraphPainter that sizes its sample array at 150 entries when constructed and holds a
 * four-slot zone array.
 */
package com.valdelin.demo.signalpainter;

import android.content.Context;
import android.graphics.Rect;

public class SpectrummPainter extends GraphPainter {

    private GraphPainter.ArtifactBackZone[] rithmArea;

    SpectrummPainter(Rect rect, int samplesCount, String caption, Context context) {
        super(rect, samplesCount, caption, context);
        setSamplesCount(150);
        rithmArea = new GraphPainter.ArtifactBackZone[4];
    }

    /**
     * Makes a fresh zeroed array of the given length without locking and without changing
     * samplesCount.
     */
    public void setSamplesCount(int samplesCount) {
        samples = new int[samplesCount];
    }
}
