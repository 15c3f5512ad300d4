/*
 * Connects the headband, opens the signal screen and checks it against live data: the rhythm
 * values, the device strip texts, and drawings that change on the surface whose frames
 * HostSurfaceView keeps. The spinner choices are read back from the fragment's private signal view
 * by reflection, and the spectrum toggle is checked. The brain icon then opens the heat map, where
 * choosing another rhythm relabels it and each of the four electrodes must show a value between 1
 * and 100.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Jobs: the signal screen draws the headband's EEG traces or spectra, shows the rhythm values
 * and the device strip, and takes its amplitude and window from the spinners; its brain icon
 * opens the heat map, which maps the chosen rhythm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SignalScreenTest {

    @Test
    public void signalScreenAndHeatMapShowHeadbandData() throws Exception {
        AndroidHost.startApp(null);
        Headband.connect();
        AndroidHost.top().findViewById(R.id.signal_monitoring_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();

        // The alpha percent filling in marks the first data on screen; the strip texts are checked
        // only after that.
        assertTrue(AndroidHost.runUntil(() -> !text(screen, R.id.a_ind_percent).isEmpty(), 15000));
        List<String> shown = AndroidHost.visibleTexts();
        assertTrue(shown.contains("Connected"));
        assertTrue(shown.contains("90%"));
        // Takes one frame and waits for a different one, so a picture that never changes fails.
        assertChanges(screen);

        Spinner amplitude = screen.findViewById(R.id.uv_spinner);
        Spinner window = screen.findViewById(R.id.delta_time_spinner);
        // Index 0 of both spinners must give amplitude 20, a window of 1 and 250 samples in the O1
        // painter, as asserted below.
        amplitude.setSelection(0);
        window.setSelection(0);
        AndroidHost.run(300);
        // The signal view is taken from the fragment's private signalView field, read by
        // reflection.
        SignalView view = (SignalView) field(SignalMonitoringFragment.class, "signalView")
                .get(((MonitoringActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
        assertEquals(20, view.currentAmplitude);
        assertEquals(1, view.currentSamples);
        assertEquals(250, field(com.valdelin.demo.signalpainter.GraphPainter.class, "samplesCount").getInt(view.signals.get("O1")));

        screen.findViewById(R.id.spectrum_button).performClick();
        // After the toggle the display thread is no longer in signal mode, and the button's label
        // offers the signal view again.
        assertFalse(DisplayThread.IsSignal());
        assertEquals(screen.getString(R.string.signal), text(screen, R.id.spectrum_button));
        assertChanges(screen);

        screen.findViewById(R.id.minibrain_icon).performClick();
        // The heat map's views appear only after the click, so the rhythm spinner is polled for
        // instead of looked up at once.
        assertTrue(AndroidHost.runUntil(() -> screen.findViewById(R.id.rithm_spinner) != null, 2000));
        assertEquals("Alpha", text(screen, R.id.rithm_name_text_view));
        ((Spinner) screen.findViewById(R.id.rithm_spinner)).setSelection(3);
        AndroidHost.run(300);
        // Moving from the default Alpha to position 3 must relabel the map Delta.
        assertEquals("Delta", text(screen, R.id.rithm_name_text_view));
        int[] electrodes = {R.id.textViewO1, R.id.textViewO2, R.id.textViewT3, R.id.textViewT4};
        assertTrue(AndroidHost.runUntil(() -> {
            for (int id : electrodes) {
                // An empty label or one ending in =0.00 means that electrode has no value yet, so
                // the poll goes on.
                if (text(screen, id).isEmpty() || text(screen, id).endsWith("=0.00")) {
                    return false;
                }
            }
            return true;
        }, 20000));
        for (int id : electrodes) {
            // Skips the three-character prefix and accepts a comma as the decimal mark, so
            // O1=12,34 reads as 12.34.
            double microVolts = Double.parseDouble(text(screen, id).substring(3).replace(',', '.'));
            assertTrue(text(screen, id), microVolts > 1 && microVolts < 100);
        }
    }

    /**
     * What the drawing surface shows changes.
     */
    private static void assertChanges(Activity screen) throws Exception {
        ViewGroup draw = screen.findViewById(R.id.drawLayout);
        // The layout's first child is the SurfaceView; its shadow is the HostSurfaceView that
        // keeps the last posted frame.
        HostSurfaceView surface = Shadow.extract(draw.getChildAt(0));
        Bitmap before = surface.frame();
        // Passes once a posted frame differs pixel for pixel from the one taken first.
        assertTrue(AndroidHost.runUntil(() -> !before.sameAs(surface.frame()), 5000));
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        // The fields read through this are private, so access has to be opened first.
        field.setAccessible(true);
        return field;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view reads as empty, so polls that run before the heat map exists don't throw.
        return view == null ? "" : view.getText().toString();
    }
}
