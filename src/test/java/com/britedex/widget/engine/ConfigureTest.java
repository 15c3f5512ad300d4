/*
 * Starts the app, runs setConfigure on a worker thread while the test thread polls isConfigureSet
 * for up to 5000 ms, then reads back through DBFab what the start-up load stored.
 */
package com.britedex.widget.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britedex.widget.models.configure.DevConfigure;
import com.britedex.widget.models.provider.DBFab;
import com.britedex.widget.service.models.DeviceType;
import com.valdelin.demo.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Job: init loads the device configurations from the raw JSON into ObjectBox, and setConfigure
 * chooses the device type and configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

    @Test
    public void initLoadsConfigurationAndSetConfigureChoosesIt() throws Exception {
        AndroidHost.startApp(null);
        // Nothing is chosen right after start, so the flag begins false.
        assertFalse(WidgetEngine.isConfigureSet());

        // setConfigure is submitted to its own executor so the test thread stays free to wait
        // through runUntil.
        Executors.newSingleThreadExecutor().submit(() -> WidgetEngine.setConfigure(DeviceType.BRAINBIT, 1L));
        assertTrue(AndroidHost.runUntil(WidgetEngine::isConfigureSet, 5000));
        assertEquals(DeviceType.BRAINBIT, WidgetEngine.getSelectedDevType());

        List<DevConfigure> stored = DBFab.getDeviceConfigureManager().getItems(null);
        // Exactly one configuration is stored, with id 1 and 11 channels. Its first channel's
        // first description is on O1, and its last channel has four descriptions, as given by the
        // loaded JSON.
        assertEquals(1, stored.size());
        assertEquals(Long.valueOf(1), stored.get(0).getId());
        assertEquals(11, stored.get(0).getChannels().size());
        assertEquals("O1", stored.get(0).getChannels().get(0).getDesc().get(0).getChannelId());
        assertEquals(4, stored.get(0).getChannels().get(10).getDesc().size());
    }
}
