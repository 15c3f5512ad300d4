/*
 * earlierSession writes what a previous run leaves behind: the chosen type and configuration ids
 * in shared preferences, and a device marked last selected in the history. The test then starts
 * the app and waits up to 40000 ms for that headband to connect. NoRestoreConnectionTest reuses
 * earlierSession with restore switched off.
 */
package com.britedex.widget.engine;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.britedex.widget.exception.ManagerException;
import com.britedex.widget.models.device.DeviceDesc;
import com.britedex.widget.models.provider.DBFab;
import com.britedex.widget.service.models.DeviceType;
import com.valdelin.demo.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Job: the headband chosen in an earlier session is connected again at start, as
 * setRestorePrevConnection allows by default.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreConnectionTest {

    static final String ADDRESS = "D4:5E:A1:B2:00:01";

    /**
     * What an earlier session left: the device type and configuration, and the headband last
     * selected in the history.
     */
    static void earlierSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, so they are in place before the app starts
        // and reads them.
        app.getSharedPreferences("SHARED_PREF_FORM_HELPER", Context.MODE_PRIVATE).edit()
                .putString("DEV_TYPE", DeviceType.BRAINBIT.name()).putString("DEV_CONF_IDS", "1").commit();
        // Waits until the configuration store holds at least one item; a ManagerException counts
        // as not ready, so polling continues up to the 5000 ms limit.
        assertTrue(AndroidHost.runUntil(() -> {
            try {
                return !DBFab.getDeviceConfigureManager().getItems(null).isEmpty();
            } catch (ManagerException e) {
                return false;
            }
        }, 5000));
        DeviceDesc last = new DeviceDesc();
        last.setAddress(ADDRESS);
        last.setType(DeviceType.BRAINBIT);
        last.setName("BrainBit");
        last.setSn("BB2018000001");
        last.setDateSelect(System.currentTimeMillis());
        // The entry is stamped with the current time and flagged as last selected, which marks it
        // as the headband to reconnect.
        last.setLastSelect(true);
        DBFab.getDeviceDescManager().saveItem(last);
    }

    @Test
    public void earlierHeadbandIsConnectedAgain() throws Exception {
        earlierSession();
        AndroidHost.startApp(null);
        assertTrue(AndroidHost.runUntil(WidgetEngine::isSelectedDevConnected, 40000));
    }
}
