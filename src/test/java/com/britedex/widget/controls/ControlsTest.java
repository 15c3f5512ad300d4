/*
 * Robolectric tests run with native graphics, so drawing writes real pixels. Each test builds a
 * control the way a caller would, often with XML attributes from Robolectric.buildAttributeSet,
 * then sets values. It checks the result either as pixels, drawn through draw(), or as the texts
 * of its TextViews, gathered by texts(), or through listener callbacks. Steps that post work to
 * the main thread are followed by idling or stepping the main looper before asserting.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.britedex.widget.R;
import com.britedex.widget.button.BadgeButton;
import com.britedex.widget.calendar.SliderCalendar;
import com.britedex.widget.calendar.SliderCalendarItem;
import com.britedex.widget.image.CircleImageView;
import com.britedex.widget.image.ShadowImageView;
import com.britedex.widget.indicator.ClockStateView;
import com.britedex.widget.indicator.DevStateView;
import com.britedex.widget.indicator.ProgressBarRounded;
import com.britedex.widget.indicator.RingProgressView;
import com.britedex.widget.indicator.ZoneInfoView;
import com.britedex.widget.switcher.AwesomeRadioButton;
import com.britedex.widget.switcher.NumberSwitcher;
import com.britedex.widget.switcher.NumberSwitcherDialog;
import com.britedex.widget.util.ConverterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each control made as a caller makes it, with its XML attributes, then set and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh, fully
     * set-up activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void badgeButtonDrawsItsBadge() {
        BadgeButton button = new BadgeButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bbCircleColor, "#FF00FF00").build());
        Bitmap plain = draw(button, 96, 96);
        button.setBadgeText("3");
        Bitmap badged = draw(button, 96, 96);
        // Only the whole bitmaps are compared, so this proves that setting the badge text changes
        // the drawing, not where the badge is drawn.
        assertFalse(plain.sameAs(badged));
    }

    @Test
    public void circleImageClipsToCircleWithBorder() {
        CircleImageView image = new CircleImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.civBorderColor, "#FFFF0000").addAttribute(R.attr.civBorderWidth, "4px").build());
        Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        image.setImageBitmap(blue);
        Bitmap shot = draw(image, 100, 100);
        // The corner lies outside the circle, so it stays transparent. The centre shows the image.
        // The top edge at y=1 falls inside the 4 px border.
        assertEquals(Color.TRANSPARENT, shot.getPixel(1, 1));
        assertEquals(Color.BLUE, shot.getPixel(50, 50));
        assertEquals(Color.RED, shot.getPixel(50, 1));

        // No drawable at all is drawn as nothing.
        image.setImageResource(0);
        draw(image, 100, 100);
    }

    @Test
    public void shadowImageDrawsAShadowAndPulses() {
        FrameLayout root = new FrameLayout(activity);
        // The shadow view is attached to a window, because its pulse only starts once it is
        // attached.
        activity.setContentView(root);
        Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ShadowImageView shadow = new ShadowImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.siRadius, "10px").addAttribute(R.attr.siColor, "#FFFF0000").build());
        shadow.setImageBitmap(blue);
        root.addView(shadow, new FrameLayout.LayoutParams(100, 100));
        ImageView plain = new ImageView(activity);
        plain.setImageBitmap(blue);
        // The same bitmap drawn with and without the shadow must differ.
        assertFalse(draw(plain, 100, 100).sameAs(draw(shadow, 100, 100)));

        // A new image is fitted inside its shadow at once, and keeps its size when rebuilt.
        Bitmap green = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        shadow.setImageBitmap(green);
        // The radius passed is the attribute's 10 px divided by density, so the rebuilt shadow
        // should leave the new image at the same inset. The green pixel at (6,6) and the non-green
        // one at (1,1) check this.
        shadow.setRadius(10f / activity.getResources().getDisplayMetrics().density);
        Bitmap shot = draw(shadow, 100, 100);
        assertEquals(Color.GREEN, shot.getPixel(6, 6));
        assertNotEquals(Color.GREEN, shot.getPixel(1, 1));

        // It pulses once attached, frame by frame shrinking toward 0.8, and stops when told.
        for (int i = 0; i < 5; i++) {
            // Each frame moves the clock 20 ms and runs a single looper task, so the animation
            // advances one step at a time.
            frame();
        }
        float scale = shadow.getScaleX();
        // After a few frames the scale has left 1 but has not yet reached its 0.8 floor.
        assertTrue(scale < 1f && scale > 0.8f);
        shadow.stopAnimation();
        frame();
        // A delta of 0 demands the exact same scale, proving that no frame ran after
        // stopAnimation.
        assertEquals(scale, shadow.getScaleX(), 0f);
    }

    private static void frame() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void barsAndStateViewsShowTheirValues() {
        // Both progress colours are the same, so the filled part is a solid colour and the sampled
        // pixel is exactly red wherever it falls. Progress 50 fills half the 200 px width, so x=50
        // is filled and x=150 is background.
        ProgressBarRounded bar = new ProgressBarRounded(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pbrBackgroundColor, "#FF000000").addAttribute(R.attr.pbrProgressColor, "#FFFF0000")
                .addAttribute(R.attr.pbrProgressSecondColor, "#FFFF0000").addAttribute(R.attr.pbrProgress, "50").build());
        Bitmap shot = draw(bar, 200, 20);
        assertEquals(Color.RED, shot.getPixel(50, 10));
        assertEquals(Color.BLACK, shot.getPixel(150, 10));
        // The setters replace the colours that came from XML, and the next draw uses them.
        bar.setRoundBackgroundColor(Color.BLUE);
        bar.setRoundProgressColor(Color.GREEN);
        bar.setRoundProgressSecondColor(Color.GREEN);
        shot = draw(bar, 200, 20);
        assertEquals(Color.GREEN, shot.getPixel(50, 10));
        assertEquals(Color.BLUE, shot.getPixel(150, 10));

        ZoneInfoView zone = new ZoneInfoView(activity);
        zone.setTitle("Alpha");
        // The time of 75 is expected back as "1:15", that is, seconds shown as m:ss.
        zone.setTime(75f);
        zone.setMaxValue(200);
        zone.setValue(50);
        assertTrue(texts(zone).toString(), texts(zone).containsAll(Arrays.asList("Alpha", "1:15", "50%")));

        ClockStateView clock = new ClockStateView(activity);
        // 3 725 000 ms is 3725 s, or 1 h 2 min 5 s, which shows in h:mm:ss form because it is an
        // hour or more.
        clock.setTimeMs(3_725_000L);
        assertTrue(texts(clock).contains("1:02:05"));

        DevStateView state = new DevStateView(activity);
        state.setConnectionState(DevStateView.ConnectionState.CONNECTION_PROCESS);
        assertTrue(texts(state).contains("Connecting"));
        // While connecting, the connection indicator is shown alongside the "Connecting" text.
        assertEquals(View.VISIBLE, state.findViewById(R.id.dpb_connection).getVisibility());
        state.setConnectionState(DevStateView.ConnectionState.CONNECTED);
        state.setProgress(42);
        assertTrue(texts(state).containsAll(Arrays.asList("Connected", "42%")));
        assertEquals(42, ((ProgressBar) state.findViewById(R.id.pb_dev_power_level)).getProgress());

        RingProgressView ring = new RingProgressView(activity);
        ring.setProgress(100f);
        Bitmap full = draw(ring, 100, 100);
        ring.setProgress(0f);
        // A full ring and an empty ring must draw differently.
        assertFalse(full.sameAs(draw(ring, 100, 100)));
    }

    @Test
    public void awesomeRadioResolvesMarkdown() {
        AwesomeRadioButton radio = new AwesomeRadioButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.awesomeText, "{fa-fw fa-plus} <b>Add event</b>").build());
        // The {…} token becomes a bullet, and the <b> tag becomes a single StyleSpan over the bold
        // words.
        assertEquals("\u2022 Add event ", radio.getText().toString());
        assertEquals(1, ((Spanned) radio.getText()).getSpans(0, radio.length(), StyleSpan.class).length);
    }

    @Test
    public void sliderCalendarPagesThroughDates() {
        SliderCalendar slider = new SliderCalendar(activity);
        activity.setContentView(slider);
        // The items are one day apart, in ms from the epoch.
        long day = 86_400_000L;
        slider.setData(Arrays.asList(new SliderCalendarItem<>("a", 0L), new SliderCalendarItem<>("b", day),
                new SliderCalendarItem<>("c", 2 * day)));
        // The slider is idled so work posted by setData finishes before the listener is added.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<Object> shown = new AtomicReference<>();
        slider.addOnPageChangeListener(item -> shown.set(item.getData()));
        slider.setPage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", shown.get());
        // On the last page the right arrow is INVISIBLE: it is hidden but keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, slider.findViewById(R.id.btn_calendar_slider_right).getVisibility());
        slider.findViewById(R.id.btn_calendar_slider_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", shown.get());
        // The shown date text must match formatDate for the second item's time, in the default
        // locale and time zone.
        assertTrue(texts(slider).contains(ConverterUtil.formatDate(day)));
    }

    @Test
    public void numberSwitcherDialogAppliesTheChosenValue() {
        AtomicReference<Float> applied = new AtomicReference<>();
        NumberSwitcherDialog.NumberSwitcherListener listener = new NumberSwitcherDialog.NumberSwitcherListener() {
            @Override
            public void apply(float value, int unit) {
                applied.set(value);
            }

            @Override
            public void unitChange(NumberSwitcher numberSwitcher, int oldVal, int newVal) {
            }

            @Override
            public void cancel() {
            }
        };
        NumberSwitcherDialog.show(activity, listener, R.string.txt_electrode_connection, 4.5f, null, 0, 0, 10, 9, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_electrode_connection),
                ((TextView) dialog.findViewById(R.id.txt_number_switcher_title)).getText().toString());
        // The apply button in the dialog's own layout reports the value it was opened with.
        dialog.findViewById(R.id.btn_apply).performClick();
        assertEquals(4.5f, applied.get(), 0.0001f);

        // The dialog's own OK button applies too.
        NumberSwitcherDialog.show(activity, listener, null, 2.5f, null, 0, 0, 10, 9, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver their click through a posted message, so the looper is idled
        // before the listener result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.5f, applied.get(), 0.0001f);
    }

    /**
     * Measures with exact specs, lays out at the origin and draws into a fresh ARGB bitmap, so the
     * view needs no window to be drawn.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Depth-first walk that collects the text of every TextView in the tree, buttons included, in
     * child order.
     */
    private static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
