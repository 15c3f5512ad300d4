/*
 * Robolectric tests that each build one control on a set-up Activity and check a numeric or text
 * rule through its public setters and getters. The rules are the piecewise mapping of indicator
 * positions, fractional values of the number switcher, heart tint at and beyond its range, and
 * trimming and toggling of expandable text.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.britedex.widget.R;
import com.britedex.widget.heart.HeartStateView;
import com.britedex.widget.indicator.ColoredIndicator;
import com.britedex.widget.indicator.GradientBarIndicator;
import com.britedex.widget.indicator.ValueStep;
import com.britedex.widget.switcher.NumberSwitcher;
import com.britedex.widget.text.TextViewExpandable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the controls rest on: indicator position steps, number switcher fractions, heart colour
 * range, text trimming.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void indicatorStepsMapPositionsInAnyOrderOfAdding() {
        ColoredIndicator indicator = new ColoredIndicator(activity);
        // The steps are added out of order. One maps 50..100 to 80..100 and the other maps 0..50
        // to 0..80, and the lookup must not depend on the order they were added in.
        indicator.addPositionStep(new ValueStep(50f, 100f, 80f, 100f));
        indicator.addPositionStep(new ValueStep(0f, 50f, 0f, 80f));
        // 60 falls in the upper step: 80 + (60 − 50) / 50 × 20 = 84. Then 25 falls in the lower
        // step, 25 / 50 × 80 = 40. A position of 120 lies outside every step and comes back
        // unchanged.
        indicator.setPosition(60f);
        assertEquals(84f, indicator.getPositionDisplay(), 0.001f);
        indicator.setPosition(25f);
        assertEquals(40f, indicator.getPositionDisplay(), 0.001f);
        indicator.setPosition(120f);
        assertEquals(120f, indicator.getPositionDisplay(), 0.001f);

        GradientBarIndicator bar = new GradientBarIndicator(activity);
        bar.setPosition(30f);
        // The gradient bar stores its position as given, with no steps involved.
        assertEquals(30f, bar.getPosition(), 0.001f);
    }

    @Test
    public void numberSwitcherKeepsFractionsOfTheirDigits() {
        NumberSwitcher switcher = new NumberSwitcher(activity);
        switcher.setMinValue(0, 0);
        switcher.setMaxValue(10, 99);
        // With a second maximum argument of 99, two-digit fractions round-trip. That includes
        // 3.05, so a fraction under ten keeps its leading zero and is not read back as 3.5.
        switcher.setValue(3.25f);
        assertEquals(3.25f, switcher.getValue(), 0.0001f);
        switcher.setValue(3.05f);
        assertEquals(3.05f, switcher.getValue(), 0.0001f);
        switcher.setMaxValue(10, 9);
        // With a second maximum argument of 9, a one-digit fraction such as 7.5 round-trips.
        switcher.setValue(7.5f);
        assertEquals(7.5f, switcher.getValue(), 0.0001f);
    }

    @Test
    public void heartColourSpansMinimumToMaximum() {
        HeartStateView heart = new HeartStateView(activity);
        heart.setPulseValueMin(100);
        heart.setPulseValueMax(200);
        heart.setColorStep(Color.GREEN, Color.RED);
        // At the minimum the tint is the first colour, and the text drops the .0 of 100.0. At 250,
        // beyond the maximum, the tint is the second colour.
        heart.setPulseValue(100.0);
        assertEquals("100", ((TextView) heart.findViewById(R.id.txt_heart_value)).getText().toString());
        assertEquals(Color.GREEN, tint((ImageView) heart.findViewById(R.id.iv_heart_bottom)));
        heart.setPulseValue(250.0);
        assertEquals(Color.RED, tint((ImageView) heart.findViewById(R.id.iv_heart_bottom)));
    }

    @Test
    public void expandableTextTrimsXmlTextAndTogglesOnClick() {
        String text = "Electrode T3 lost contact with the skin during the last session";
        // The trim length and ellipsis come through XML attributes, as a layout would set them.
        // The collapsed text is the start of the sentence, then "... " and the ellipsis word.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, text)
                .addAttribute(R.attr.tveTrimLength, "10")
                .addAttribute(R.attr.tveEllipsis, "more").build();
        TextViewExpandable view = new TextViewExpandable(activity, attrs);
        assertEquals("Electrode T... more", view.getText().toString());
        // The first click expands to the full text, and a second click collapses it again.
        view.performClick();
        assertEquals(text, view.getText().toString());
        view.performClick();
        assertTrue(view.getText().toString().endsWith("more"));
    }

    /**
     * Reads the tint as the colour of the drawable's PorterDuffColorFilter. The cast assumes the
     * control tints that way.
     */
    private static int tint(ImageView view) {
        return ((PorterDuffColorFilter) view.getDrawable().getColorFilter()).getColor();
    }
}
