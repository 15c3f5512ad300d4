package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valdelin.demo.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the sleep screen (fake data by design) starts a night, shows its statistics, pauses, and
 * steps through earlier 90-minute windows with arrows whose labels match the graph.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepScreenTest {

    @Test
    public void nightRunsPausesAndStepsThroughWindows() throws Exception {
        // Ten simulated minutes a second, so three windows fill in about 18 seconds.
        Settings.getInstance().scaleSleepTime = 600;
        AndroidHost.startApp(null);
        AndroidHost.top().findViewById(R.id.switchFromFake).performClick();
        AndroidHost.top().findViewById(R.id.sleep_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();
        screen.findViewById(R.id.start_sleep_button).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.get_ready_layout).getVisibility());

        View left = screen.findViewById(R.id.left_arrow);
        View right = screen.findViewById(R.id.right_arrow);
        assertTrue(AndroidHost.runUntil(() -> !text(screen, R.id.quality_of_sleep).isEmpty(), 5000));
        assertTrue(text(screen, R.id.quality_of_sleep).endsWith("%"));
        assertTrue(text(screen, R.id.sleep_duration).matches("\\d+h \\d+m"));
        AndroidHost.run(16000);
        assertEquals(View.VISIBLE, left.getVisibility());

        screen.findViewById(R.id.icon_start).performClick();
        String paused = text(screen, R.id.quality_of_sleep);
        AndroidHost.run(2000);
        assertEquals(paused, text(screen, R.id.quality_of_sleep));

        String current = text(screen, R.id.data_text);
        left.performClick();
        String hourBefore = text(screen, R.id.data_text);
        left.performClick();
        assertNotEquals(hourBefore, text(screen, R.id.data_text));
        right.performClick();
        assertEquals(hourBefore, text(screen, R.id.data_text));
        right.performClick();
        assertFalse(text(screen, R.id.data_text).isEmpty());
        assertNotEquals(hourBefore, current);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
