package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedex.widget.presenter.search.DevSearchActivity;
import com.valdelin.demo.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs: with no device history the profile lists only "add device", which opens the device
 * search; settings show the version and the Real/Fake switch, whose choice the screen behind
 * runs in after close, where without a headband the start button comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyProfileTest {

    @Test
    public void emptyHistoryOffersAddDeviceAndSettingsSwitchMode() throws Exception {
        AndroidHost.startApp(null).findViewById(R.id.switchFromFake).performClick();
        AndroidHost.top().findViewById(R.id.meditation_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();

        screen.findViewById(R.id.icon_settings).performClick();
        AndroidHost.run(300);
        assertEquals("Version 1.06", ((TextView) screen.findViewById(R.id.versionTextView)).getText().toString());
        Button mode = screen.findViewById(R.id.switchBetweenManagers);
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals("Fake", mode.getText().toString());
        mode.performClick();
        assertEquals("Real", mode.getText().toString());
        screen.findViewById(R.id.close_settings_img_view).performClick();
        AndroidHost.run(300);
        assertTrue(screen.findViewById(R.id.percent_text) != null);
        assertFalse(Settings.getInstance().isFake());
        // Without a headband the start fails and the button offers to start again.
        ImageView start = screen.findViewById(R.id.icon_start);
        assertTrue(AndroidHost.runUntil(() -> shadowOf(start.getDrawable()).getCreatedFromResId() == R.drawable.tabbar_start, 5000));

        screen.findViewById(R.id.icon_profile).performClick();
        AndroidHost.run(500);
        RecyclerView list = screen.findViewById(R.id.devices_list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.add_device), ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof DevSearchActivity, 5000));
    }
}
