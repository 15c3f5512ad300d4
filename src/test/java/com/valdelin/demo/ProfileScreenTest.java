/*
 * Drives the profile screen with a connected headband plus one earlier device saved straight into
 * the device history store. It opens the signal screen and its profile icon, checks the rows, the
 * highlight and the battery of the connected device, and removes the saved device with its trash
 * button. It then selects the first row, follows the privacy link, edits the user name and closes
 * back to the signal screen. Each step works on the list as the step before it left it, so the
 * order matters.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.models.device.DeviceDesc;
import com.britedex.widget.models.provider.DBFab;
import com.britedex.widget.service.models.DeviceType;
import com.valdelin.demo.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: the profile lists the device history with battery, the connected headband highlighted;
 * a row selects its device, the trash removes one, the privacy link and the name edit work, and
 * close goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    @Test
    public void historyListsSelectsAndRemovesDevices() throws Exception {
        AndroidHost.startApp(null);
        Headband.connect();
        // A second device not marked as last selected; with the connected headband and the
        // add-device row seen on an empty profile, the list holds the three rows asserted below.
        DeviceDesc earlier = new DeviceDesc();
        earlier.setAddress("D4:5E:A1:B2:00:02");
        earlier.setType(DeviceType.BRAINBIT);
        earlier.setName("BrainBit 2");
        earlier.setDateSelect(1L);
        earlier.setLastSelect(false);
        DBFab.getDeviceDescManager().saveItem(earlier);
        AndroidHost.top().findViewById(R.id.signal_monitoring_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();
        screen.findViewById(R.id.icon_profile).performClick();
        AndroidHost.run(500);

        RecyclerView list = screen.findViewById(R.id.devices_list_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // The battery text is polled because it can be filled in after the row appears.
        assertTrue(AndroidHost.runUntil(() -> row(list, 0).contains("Battery 90%"), 5000));
        assertTrue(row(list, 0).startsWith("BrainBit"));
        // Row 0 is the connected headband and is highlighted; row 1, the saved device, is not.
        assertTrue(list.getChildAt(0).isSelected());
        assertFalse(list.getChildAt(1).isSelected());

        // Deletes the saved device: the list drops to two rows and the engine's history keeps only
        // the connected headband.
        list.getChildAt(1).findViewById(R.id.trash_button).performClick();
        AndroidHost.run(500);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, WidgetEngine.getDevHistory().size());

        list.getChildAt(0).performClick();
        // Selecting the remaining device row must show a Device switched message, and the headband
        // must still be connected afterwards.
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.visibleTexts().contains("Device switched"), 10000));
        assertTrue(WidgetEngine.isSelectedDevConnected());

        screen.findViewById(R.id.privacy_policy_text_view).performClick();
        // The link starts an outside activity, so the application's shadow holds the recorded
        // intent instead of anything opening.
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Settings.getInstance().privacyPolicyUrl, privacy.getData().toString());

        screen.findViewById(R.id.edit_profile_button).performClick();
        EditText name = screen.findViewById(R.id.edit_user_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Anna");
        // Dropping focus is the step after which the typed name must appear as the shown user
        // name.
        name.clearFocus();
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());

        screen.findViewById(R.id.close_profile_img_view).performClick();
        AndroidHost.run(500);
        // A view only the signal screen has proves that close went back there.
        assertTrue(screen.findViewById(R.id.spectrum_button) != null);
    }

    /**
     * Joins a row's name and battery texts with a space, so one string serves both the battery
     * check and the name-prefix check above.
     */
    private static String row(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.brain_bit_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.brain_bit_battery_level)).getText();
    }
}
