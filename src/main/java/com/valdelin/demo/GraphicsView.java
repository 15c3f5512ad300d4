package com.valdelin.demo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The drawing thread lives from surfaceChanged until surfaceDestroyed joins it.
 */
public class GraphicsView extends SurfaceView implements SurfaceHolder.Callback {
    private DisplayThread displayThread;
    private IDisplayThreadPainter painter;

    // constructor
    public GraphicsView(Context context, IDisplayThreadPainter painter) {
        super(context);
        this.painter = painter;
        this.InitView();
    }
    // *** Callback methods ***
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change keeps the thread that is already drawing.
        if (displayThread != null && displayThread.isAlive()) {
            return;
        }
        // create thread and run
        displayThread = new DisplayThread(getHolder(), painter);
        displayThread.SetIsRunning(true);
        displayThread.start();
        DisplayThread.isEnabled = true;
    }

    // routine SurfaceView initialization
    void InitView()
    {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // allow on top of other window
        this.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);
        setFocusable(true);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drawing is disabled and the loop stopped before the join, so no frame touches the
        // surface after this returns.
        DisplayThread.isEnabled = false;
        displayThread.SetIsRunning(false);
        try {
            // wait for end the thread
            displayThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
