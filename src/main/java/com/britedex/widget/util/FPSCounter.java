package com.britedex.widget.util;

/**
 * Paces a loop: sleepNormal() sleeps what is left of one frame at normalFPS since the last call.
 */
public class FPSCounter {

    private double normalFPS = 30;
    private long lastFrame = 0;

    public double getNormalFPS() {
        return normalFPS;
    }

    public void setNormalFPS(double normalFPS) {
        this.normalFPS = normalFPS;
    }

    public void sleepNormal() throws InterruptedException {
        long frameMs = normalFPS > 0 ? Math.round(1000 / normalFPS) : 0;
        long wait = lastFrame + frameMs - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastFrame = System.currentTimeMillis();
    }
}
