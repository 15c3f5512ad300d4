/*
 * Gives SurfaceView a working drawing target under Robolectric: the shadow swaps in a
 * bitmap-backed holder and sizes it from a global layout listener that is added on attach and
 * removed on detach. Each layout pass passes the view's size to resize, which creates the bitmap
 * and calls surfaceCreated once, then surfaceChanged on each new size. Detaching calls
 * surfaceDestroyed and drops the bitmap. A drawing thread locks a canvas, draws into the bitmap
 * and posts, while tests read copies through frame; one lock is shared by drawing, resizing and
 * copying.
 */
package com.valdelin.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The compositor's part for a SurfaceView, which Robolectric leaves out: once the view is laid out
 * it gets a surface of its size, backed by a bitmap, and its callbacks hear surfaceCreated and
 * surfaceChanged; detaching destroys the surface. {@link #frame} copies what was last posted.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;
    private final BitmapHolder holder = new BitmapHolder();
    /**
     * Runs on every global layout pass; resize ignores passes whose size is unchanged or not yet
     * positive, so repeated layouts don't recreate the surface.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layout =
            () -> holder.resize(view.getWidth(), view.getHeight());

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        // Every call returns the same holder, so callbacks added through it stay registered
        // however often the view asks for it.
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        // Callbacks hear surfaceDestroyed before the bitmap is cleared, and with the bitmap gone a
        // later layout after reattaching starts again with surfaceCreated.
        holder.destroy();
    }

    /**
     * Returns a copy of the last posted frame, or null before the first layout or after detach;
     * comparing two copies shows whether anything new was drawn.
     */
    public Bitmap frame() {
        return holder.frame();
    }

    private static class BitmapHolder implements SurfaceHolder {
        private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Volatile because the layout thread replaces it while a drawing thread may read it in
         * lockCanvas.
         */
        private volatile Bitmap bitmap;

        void resize(int width, int height) {
            // Example: a first layout at 0x0 is skipped; one at 720x1280 creates the bitmap; a
            // second at 720x1280 returns here with no callbacks.
            if (width <= 0 || height <= 0 || bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
                return;
            }
            // Read before the swap: false on the first positive size, so only then do callbacks
            // hear surfaceCreated, and later sizes bring only surfaceChanged.
            boolean created = bitmap != null;
            // Waits for any canvas held between lockCanvas and unlockCanvasAndPost, and for any
            // frame copy, before replacing the bitmap.
            lock.lock();
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } finally {
                lock.unlock();
            }
            for (Callback callback : callbacks) {
                if (!created) {
                    callback.surfaceCreated(this);
                }
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        void destroy() {
            if (bitmap != null) {
                for (Callback callback : callbacks) {
                    callback.surfaceDestroyed(this);
                }
                bitmap = null;
            }
        }

        Bitmap frame() {
            lock.lock();
            try {
                // Copying under the lock keeps a half-drawn frame out of the snapshot, since a
                // drawer holds the same lock until it posts.
                return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The field is read once, so the null check and the canvas use the same bitmap; null
            // tells the caller there is no surface yet.
            Bitmap target = bitmap;
            if (target == null) {
                return null;
            }
            // Held until unlockCanvasAndPost, so frame copies and resizes wait until the drawing
            // is posted.
            lock.lock();
            return new Canvas(target);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Releases only when this thread holds the lock, so a post after lockCanvas returned
            // null does nothing instead of throwing.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap target = bitmap;
            // An empty rect before the first layout or after detach.
            return target == null ? new Rect() : new Rect(0, 0, target.getWidth(), target.getHeight());
        }

        @Override
        public Surface getSurface() {
            // Drawing goes only through the canvas methods; no Surface object is given out.
            return null;
        }
    }
}
