package com.valdelin.demo;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Render loop: calls Update and then Draw on the painter until SetIsRunning(false).
 */
public class DisplayThread extends Thread{
// static member
// signal show that we received the data and can update screen
    public static boolean signal = true;
    private SurfaceHolder surfaceHolder;
    // flag using for start/stop drawing thread
    private volatile boolean mIsOnRun;
    /**
     * Static, so it is shared by every DisplayThread; GraphicsView sets it on surface create and
     * destroy.
     */
    public static volatile boolean isEnabled =false;
    private IDisplayThreadPainter drawObject = null;

    private long prevTime;

    // constructor
    DisplayThread(SurfaceHolder surfaceHolder, IDisplayThreadPainter drawObject) {
        this.surfaceHolder = surfaceHolder;
        this.drawObject =  drawObject;
        this.prevTime = System.currentTimeMillis();
        mIsOnRun = true;
    }

    // static method
// return static signal field
    public static boolean IsSignal(){
        return signal;
    }

    // core code drawing
    @Override
    public void run() {
        Canvas canvas;
        long now;
        while (mIsOnRun) {
            if (mIsOnRun) {
                now  = System.currentTimeMillis();
                // if period between update more than 30 ms
                if (now - prevTime > 30) {
                    prevTime =  now;
                    drawObject.Update();
                    canvas = null;
                    try {
                        // get canvas
                        canvas = surfaceHolder.lockCanvas(null);
                        synchronized (surfaceHolder) {
                            // need to avoid error when called rapidly several
                            if (isEnabled && canvas != null) {
                                // draw
                                drawObject.Draw(canvas);
                            }
                        }
                    } finally {
                        // Unlocking in finally releases the canvas even if Draw throws.
                        if (canvas != null) {
                            //realize
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }
    }

    // getter for flag mIsOnRun
    public boolean IsRunning() {
        return mIsOnRun;
    }
    // setter for flag mIsOnRun
    public void SetIsRunning(boolean isrunning) {
        mIsOnRun = isrunning;
    }

    // clear drawing area
    public void clear(){
        drawObject.clear();
    }
}
