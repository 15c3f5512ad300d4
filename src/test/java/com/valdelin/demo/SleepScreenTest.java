package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valdelin.demo.utils.Settings;

import java.util.HashSet;
import java.util.Set;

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
        // Twenty simulated minutes a second, so the 8-hour night ends in about 24 seconds.
        Settings.getInstance().scaleSleepTime = 1200;
        Activity screen = startNight();
        assertEquals(View.GONE, screen.findViewById(R.id.get_ready_layout).getVisibility());

        View left = screen.findViewById(R.id.left_arrow);
        View right = screen.findViewById(R.id.right_arrow);
        assertTrue(AndroidHost.runUntil(() -> !text(screen, R.id.quality_of_sleep).isEmpty(), 5000));
        assertTrue(text(screen, R.id.quality_of_sleep).endsWith("%"));
        assertTrue(text(screen, R.id.sleep_duration).matches("\\d+h \\d+m"));

        View pause = screen.findViewById(R.id.icon_start);
        pause.performClick();
        String paused = text(screen, R.id.quality_of_sleep);
        AndroidHost.run(1000);
        assertEquals(paused, text(screen, R.id.quality_of_sleep));
        pause.performClick();

        // The night ends with its end time after the start time; every window stays reachable.
        assertTrue(AndroidHost.runUntil(() -> text(screen, R.id.sleeping_time).matches(".+ - .+"), 60000));
        assertEquals(View.VISIBLE, left.getVisibility());
        Set<String> windows = new HashSet<>();
        windows.add(text(screen, R.id.data_text));
        while (left.getVisibility() == View.VISIBLE) {
            left.performClick();
            assertTrue(windows.add(text(screen, R.id.data_text)));
        }
        assertTrue(windows.size() >= 6);
        String first = text(screen, R.id.data_text);
        right.performClick();
        assertTrue(windows.contains(text(screen, R.id.data_text)));
        assertNotEquals(first, text(screen, R.id.data_text));
    }

    @Test
    public void nightEndsWhenTheTickPeriodTruncates() throws Exception {
        // A tick of 60000 / 31000 ms truncates to 1 ms; the night still ends after its 480 ticks.
        Settings.getInstance().scaleSleepTime = 31000;
        Activity screen = startNight();
        assertTrue(AndroidHost.runUntil(() -> text(screen, R.id.sleeping_time).matches(".+ - .+"), 10000));
        // Leaving the screen lets go of the fake manager's notifiers.
        screen.finish();
        AndroidHost.run(300);
    }

    private static Activity startNight() throws Exception {
        AndroidHost.startApp(null);
        AndroidHost.top().findViewById(R.id.switchFromFake).performClick();
        AndroidHost.top().findViewById(R.id.sleep_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();
        screen.findViewById(R.id.start_sleep_button).performClick();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
