/*
 * Connects the headband, opens the meditation screen from the main menu, waits for a nonzero
 * percent, then checks that it parses to a value from 1 to 100 and that the level and its text
 * show the first level.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the meditation screen shows the headband's meditation percent, level and level text.
 */
@RunWith(RobolectricTestRunner.class)
public class MeditationScreenTest {

    @Test
    public void percentFollowsTheHeadband() throws Exception {
        AndroidHost.startApp(null);
        Headband.connect();
        AndroidHost.top().findViewById(R.id.meditation_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();
        TextView percent = screen.findViewById(R.id.percent_text);

        // An empty or 0% text doesn't count as a reading, so the wait goes on until another value
        // shows or 15 s pass.
        assertTrue(AndroidHost.runUntil(() -> percent.getText().length() > 0 && !percent.getText().toString().equals("0%"), 15000));
        // Drops the percent sign, so 42% parses as 42.
        int value = Integer.parseInt(percent.getText().toString().replace("%", ""));
        assertTrue(value > 0 && value <= 100);
        assertEquals("Level 1", ((TextView) screen.findViewById(R.id.level_text)).getText().toString());
        assertEquals(screen.getString(R.string.meditation_text_l1), ((TextView) screen.findViewById(R.id.meditation_text)).getText().toString());
    }
}
