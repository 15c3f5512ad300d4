/*
 * Hosts a translucent surface, drawn above its window by a DrawRingThread that it starts once the
 * surface has a size and joins when the surface is destroyed. setTargetState passes a state on to
 * that thread and does nothing before one exists.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private DrawRingThread drawThread;

    private void init(Context context) {
        getHolder().addCallback(this);
        // Drawing above the window in a translucent format lets pixels the thread leaves clear
        // show what is behind.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void setTargetState(int state) {
        if(drawThread != null)
            drawThread.setTargetState(state);
    }

    public RingSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public RingSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RingSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RingSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // A size or format change keeps the thread that is already drawing.
        if (drawThread != null && drawThread.isAlive()) {
            return;
        }
        // A new thread is made whenever the old one has ended, so a surface created again after
        // surfaceDestroyed gets a fresh thread.
        drawThread = new DrawRingThread(getHolder(), getContext());
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        drawThread.setStopping(false);
        try {
            // Assumes surfaceChanged made a thread; join blocks until it ends, so clean runs only
            // after the thread has finished.
            drawThread.join();
            drawThread.clean();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
