/*
 * Drawing contract: Update advances state, Draw paints a supplied canvas, clear resets it.
 */
package com.valdelin.demo;

import android.graphics.Canvas;

public interface IDisplayThreadPainter {
    void Draw(Canvas canvas);
    void Update();
    void clear();

}
