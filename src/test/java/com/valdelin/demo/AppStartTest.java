/*
 * Builds the activity for the app's launcher intent directly with Robolectric, after AndroidHost
 * has granted permissions and switched on Bluetooth and location. It then checks that the
 * application is a DemoApplication, that the four monitoring tiles exist and are visible and
 * clickable, and that the title shows the monitoring selection string.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensSelectionScreenWithFourTiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Prepared before the activity is built, so its startup already sees the permissions
        // granted and the radios enabled.
        AndroidHost.prepare(RuntimeEnvironment.getApplication());
        assertTrue(context instanceof DemoApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);

        ActivityController<MonitoringActivity> controller = Robolectric.buildActivity(MonitoringActivity.class, launch).setup();
        // Runs the work the activity posted during setup before the views are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        MonitoringActivity activity = controller.get();

        for (int id : new int[]{R.id.meditation_layout, R.id.signal_monitoring_layout, R.id.state_monitoring_layout, R.id.sleep_layout}) {
            View tile = activity.findViewById(id);
            assertNotNull(tile);
            assertEquals(View.VISIBLE, tile.getVisibility());
            assertTrue(tile.isClickable());
        }
        TextView title = activity.findViewById(R.id.screen_title_textview);
        assertEquals(context.getString(R.string.monitoring_selection), title.getText().toString());
    }
}
