/*
 * Transparent surface view that hands all drawing to a background DrawBrainThread. The thread is
 * created when the surface first reports a size, and it is stopped and joined when the surface is
 * destroyed. The setters pass data on to that thread and do nothing while no thread exists, so any
 * value set before the first surfaceChanged is dropped.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valdelin.demo.BrainMapData;

public class BrainSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
    private DrawBrainThread drawThread;

    public BrainSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public BrainSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrainSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BrainSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        getHolder().addCallback(this);
        // With the view ordered on top and a transparent format, pixels the thread leaves undrawn
        // let the content behind show through.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public void setRithm(BrainMapData rithm){
        if (drawThread != null) {
            drawThread.setRithm(rithm);
        }
    }

    public void setUpBorder(int value){
        if (drawThread != null) {
            drawThread.setUpBorder(value);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A size or format change keeps the thread that is already drawing.
            if (drawThread != null && drawThread.isAlive()) {
                return;
            }
            // The thread draws through this view's holder and resources, so the thread must be
            // replaced whenever the surface is recreated.
            drawThread = new DrawBrainThread(getHolder(), getResources());
            drawThread.start();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop is requested before join so the thread's loop can end. clean runs only after the
        // thread has finished, so it cannot overlap a draw.
        drawThread.setStopping();
        try {
            drawThread.join();
            drawThread.clean();
        } catch (InterruptedException e) {
        }
    }
}
