/*
 * Opens each monitoring screen in turn through AndroidHost, passing a form bundle that sets
 * DEMO_MODE. For each screen it checks that a shown value changes while the looper runs in real
 * time and ends up non-empty. Each screen is launched over the previous ones, so the back stack
 * grows during the test. A second test recreates an opened screen and checks that its fragment
 * back stack still holds a single entry.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valdelin.demo.ui.StateProgressView;
import com.valdelin.demo.utils.MonitoringType;
import com.valdelin.demo.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/**
 * Job: opened in demo mode (the search screen's demo link), every monitoring screen runs on the
 * fake managers' data.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Test
    public void everyScreenRunsOnFakeData() throws Exception {
        AndroidHost.startApp(null);

        Activity signal = open(MonitoringType.SignalMonitoring);
        // Joining both percentages makes a change in either one count.
        assertChanges(() -> text(signal, R.id.a_ind_percent) + text(signal, R.id.b_ind_percent), 3000);

        Activity map = open(MonitoringType.Mapping);
        assertChanges(() -> text(map, R.id.textViewO1) + text(map, R.id.textViewT4), 2000);

        Activity state = open(MonitoringType.StateMonitoring);
        assertChanges(() -> {
            // The progress view may not be inflated yet; "" is then read until it is.
            StateProgressView relax = state.findViewById(R.id.relax_progress_bar);
            return relax == null ? "" : String.valueOf(relax.getProgress());
        }, 12000);

        Activity meditation = open(MonitoringType.Meditation);
        assertChanges(() -> text(meditation, R.id.percent_text), 12000);

        Activity sleep = open(MonitoringType.Sleep);
        // The sleep screen is started with its button before its quality text is watched.
        sleep.findViewById(R.id.start_sleep_button).performClick();
        assertChanges(() -> text(sleep, R.id.quality_of_sleep), 12000);
        assertTrue(Settings.getInstance().isFake());
    }

    @Test
    public void openedScreenIsNotPushedAgainWhenRecreated() throws Exception {
        AndroidHost.startApp(null);
        open(MonitoringType.Meditation).recreate();
        // Gives the recreated activity time to restore; pushing the screen again on restore would
        // leave two back stack entries.
        AndroidHost.run(500);
        assertEquals(1, ((FragmentActivity) AndroidHost.top()).getSupportFragmentManager().getBackStackEntryCount());
    }

    private static Activity open(MonitoringType type) throws Exception {
        Bundle form = new Bundle();
        form.putBoolean("DEMO_MODE", true);
        // GoToMonitoring picks the screen, and PARAM_FORM carries the DEMO_MODE flag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitoringActivity.class)
                .putExtra("GoToMonitoring", type).putExtra("PARAM_FORM", form);
        Activity activity = AndroidHost.launch(intent);
        AndroidHost.run(500);
        return activity;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view reads as "", so polling goes on instead of failing with a
        // NullPointerException.
        return view == null ? "" : view.getText().toString();
    }

    private static void assertChanges(Supplier<String> shown, long ms) throws Exception {
        String first = shown.get();
        // The first reading is the baseline: for example, "" before layout passes once "42" is
        // shown, and ms caps the real time allowed for the change.
        assertTrue(AndroidHost.runUntil(() -> !shown.get().equals(first), ms));
        assertNotEquals("", shown.get());
    }
}
