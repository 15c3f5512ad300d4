package com.valdelin.demo;

import static org.junit.Assert.assertTrue;

import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.service.models.DeviceType;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Connects the stand-in headband as the Profile screen does, through WidgetEngine.selectDevice.
 */
public final class Headband {

    public static final String ADDRESS = "D4:5E:A1:B2:00:01";

    private Headband() {
    }

    public static void connect() throws Exception {
        serviceReady();
        Future<?> configured = Executors.newSingleThreadExecutor()
                .submit(() -> WidgetEngine.setConfigure(DeviceType.BRAINBIT, 1L));
        assertTrue(AndroidHost.runUntil(configured::isDone, 10000));
        WidgetEngine.selectDevice(DeviceType.BRAINBIT, ADDRESS, (address, selected) -> { });
        assertTrue(AndroidHost.runUntil(WidgetEngine::isSelectedDevConnected, 40000));
    }

    /**
     * Waits, as a program does with startServiceSync, until the service the app started has
     * initialised: a scan asked for before then finds no scanner and is lost.
     */
    public static void serviceReady() throws Exception {
        assertTrue(AndroidHost.runUntil(WidgetEngine::isServiceRunning, 10000));
        Future<Boolean> ready = Executors.newSingleThreadExecutor().submit(() -> WidgetEngine.startServiceSync());
        assertTrue(AndroidHost.runUntil(ready::isDone, 30000));
        assertTrue(ready.get());
    }
}
