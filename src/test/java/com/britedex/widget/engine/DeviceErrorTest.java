/*
 * Starts the app, marks the headband service ready and stores an extra configuration, id 2, whose
 * only channel needs MEMS data. With configuration 1 chosen and no device selected, startSignal
 * returns false. Selecting an address the service does not know reports false once. After choosing
 * configuration 2 and connecting the known headband, startSignal still returns false. call runs
 * each blocking engine step on one worker thread while the test thread waits with
 * AndroidHost.runUntil.
 */
package com.britedex.widget.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britedex.widget.models.configure.DevConfigure;
import com.britedex.widget.models.json.DeviceConfigureDeserializer;
import com.britedex.widget.models.provider.DBFab;
import com.britedex.widget.service.models.DeviceType;
import com.google.gson.GsonBuilder;
import com.valdelin.demo.AndroidHost;
import com.valdelin.demo.Headband;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Rules the device jobs rest on: no signal without a device, an unknown address is not selected,
 * and a configuration the headband cannot serve (it has no motion sensor) starts no signal.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceErrorTest {

    private static final String ADDRESS = "D4:5E:A1:B2:00:01";
    /**
     * One worker thread runs the blocking engine calls in submission order, so setConfigure and
     * startSignal never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Test
    public void noDeviceUnknownAddressAndUnsupportedConfiguration() throws Exception {
        AndroidHost.startApp(null);
        Headband.serviceReady();
        // Parsed with the app's own deserializer so the stored item has the same shape as the
        // loaded configurations; its single Motion channel asks for MEMS data.
        DevConfigure[] motion = new GsonBuilder()
                .registerTypeAdapter(DevConfigure.class, new DeviceConfigureDeserializer()).create()
                .fromJson("[{\"id\":2,\"deviceParams\":[],\"channels\":[{\"nameId\":\"Motion\",\"desc\":[{\"type\":\"MEMS\"}]}]}]",
                        DevConfigure[].class);
        DBFab.getDeviceConfigureManager().saveItems(Arrays.asList(motion));
        call(() -> {
            WidgetEngine.setConfigure(DeviceType.BRAINBIT, 1L);
            return true;
        });
        // No device is selected yet, so starting the signal fails.
        assertFalse(call(WidgetEngine::startSignal));

        List<Boolean> unknown = new CopyOnWriteArrayList<>();
        // The listener records each connection state reported for the address.
        WidgetEngine.selectDevice(DeviceType.BRAINBIT, "00:11:22:33:44:55", (address, state) -> unknown.add(state));
        // Up to 60000 ms is allowed for the failed search to report back.
        assertTrue(AndroidHost.runUntil(() -> !unknown.isEmpty(), 60000));
        // Exactly one report arrives, false, and no device becomes connected.
        assertEquals(List.of(false), unknown);
        assertFalse(WidgetEngine.isSelectedDevConnected());

        call(() -> {
            // Configuration 2 is chosen before the known headband is selected, so the connection
            // below runs under the motion-only configuration.
            WidgetEngine.setConfigure(DeviceType.BRAINBIT, 2L);
            return true;
        });
        List<Boolean> selected = new CopyOnWriteArrayList<>();
        WidgetEngine.selectDevice(DeviceType.BRAINBIT, ADDRESS, (address, state) -> selected.add(state));
        assertTrue(AndroidHost.runUntil(() -> !selected.isEmpty(), 40000));
        assertTrue(WidgetEngine.isSelectedDevConnected());
        // The headband is connected, but with only the motion configuration chosen, startSignal
        // still returns false.
        assertFalse(call(WidgetEngine::startSignal));
    }

    /**
     * Submits the task to the worker and waits up to 20000 ms for it to finish before returning
     * its result. get rethrows any exception the task threw, wrapped in an ExecutionException.
     */
    private boolean call(Callable<Boolean> task) throws Exception {
        Future<Boolean> result = worker.submit(task);
        assertTrue(AndroidHost.runUntil(result::isDone, 20000));
        return result.get();
    }
}
