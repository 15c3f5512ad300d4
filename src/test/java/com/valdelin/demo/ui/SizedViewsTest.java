/*
 * Measures and lays out each custom view at exactly 200x200 and draws it into a bitmap of that
 * size. It covers a view built with no attributes and views given match_parent for both sides.
 * Each drawing must complete, and the sleep graph must also paint a point well inside the area.
 */
package com.valdelin.demo.ui;

import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rule of the screens' drawn views: a view built in code, or laid out with match_parent, takes
 * its laid-out size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SizedViewsTest {

    @Test
    public void viewsWithoutPixelSizesDrawAtTheirLaidOutSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet parentSize = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "match_parent").build();
        // No attribute set at all: the view must still draw at the 200x200 it was laid out at.
        draw(new PercentAlphaView(activity));
        draw(new PercentAlphaView(activity, parentSize));
        draw(new StateProgressView(activity, parentSize));
        // Point 150,100 lies inside the 200x200 area, so it is painted only if the graph draws at
        // its laid-out size.
        assertNotEquals(Color.TRANSPARENT, draw(new SleepGraphView(activity, parentSize)).getPixel(150, 100));
    }

    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels that getPixel can read.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
