/*
 * Drives WidgetEngine through one whole device session on the app started by AndroidHost. It
 * chooses the configuration, then selects and connects the headband at a fixed address. It
 * registers channel and device callbacks, then starts and stops the signal. It runs electrode
 * detection through SrvFab, then clears the current devices and removes the history entry.
 * Blocking engine calls go through call, which runs them on one worker thread while the test
 * thread waits with AndroidHost.runUntil. All channel data lands in one map keyed by custom type
 * and id, so each channel can be looked up by name afterwards.
 */
package com.britedex.widget.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.widget.models.device.DeviceDesc;
import com.britedex.widget.service.SrvFab;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.DevElState;
import com.britedex.widget.service.models.DevErrorType;
import com.britedex.widget.service.models.DevWrap;
import com.britedex.widget.service.models.DeviceType;
import com.britedex.widget.service.models.IChannelData;
import com.britedex.widget.service.models.IDevCallback;
import com.britedex.extensions.channels.eeg.ArtifactZone;
import com.valdelin.demo.AndroidHost;
import com.valdelin.demo.Headband;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Jobs with the stand-in headband: select and connect it, read its state, run the signal and
 * receive the channels the configuration builds, keep it in the history, check the electrodes,
 * forget it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final String ADDRESS = "D4:5E:A1:B2:00:01";
    /**
     * One worker thread runs the blocking engine calls one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Test
    public void selectedHeadbandDeliversDataAndIsRemembered() throws Exception {
        AndroidHost.startApp(null);
        Headband.serviceReady();
        // As a program does, the configuration is chosen before the device; a rescan that
        // setConfigure starts would otherwise stop the selection's scan.
        Future<?> configured = worker.submit(() -> WidgetEngine.setConfigure(DeviceType.BRAINBIT, 1L));
        assertTrue(AndroidHost.runUntil(configured::isDone, 10000));
        List<Boolean> selected = new CopyOnWriteArrayList<>();
        WidgetEngine.selectDevice(DeviceType.BRAINBIT, ADDRESS, (address, state) -> selected.add(state));
        assertTrue(AndroidHost.runUntil(() -> !selected.isEmpty(), 40000));
        // Exactly one state report arrives for the selection, and it is true.
        assertEquals(List.of(true), selected);
        assertTrue(WidgetEngine.isSelectedDevConnected());
        assertEquals(ADDRESS, WidgetEngine.getSelectedDevAddress());
        assertEquals(DeviceType.BRAINBIT, WidgetEngine.getSelectedDevType());
        assertNotNull(WidgetEngine.getSelectedDev());
        // The power level is polled for up to 3000 ms because it may arrive after the connection
        // report; 90 is also the value expected on the Battery channel below.
        assertTrue(AndroidHost.runUntil(() -> Integer.valueOf(90).equals(WidgetEngine.getSelectedDevPower()), 3000));
        assertEquals(1, WidgetEngine.getDevProcessList().size());

        Map<String, Object[]> data = new ConcurrentHashMap<>();
        // Values are stored under custom + "/" + id, and a later delivery overwrites an earlier
        // one. The keys read below show custom printing as NULL for the Battery channel and as the
        // custom type's name for the others.
        IChannelData<Object> received = (address, id, values, time, duration, type, custom) -> data.put(custom + "/" + id, values);
        List<String> electrodes = new CopyOnWriteArrayList<>();
        // Only electrodeState records anything; the other callbacks are left empty.
        WidgetEngine.addDevCallback(new IDevCallback() {
            @Override
            public void powerValue(DevWrap dev, int level) {
            }

            @Override
            public void error(DevWrap dev, Integer msgId, Exception ex, DevErrorType type) {
            }

            @Override
            public void electrodeState(DevWrap dev, DevElState state) {
                electrodes.add(state.getElId());
            }

            @Override
            public void state(DevWrap dev, boolean connected) {
            }
        });
        // The third argument comes back as the id in the data callback, which keeps the five
        // entries in the map apart.
        WidgetEngine.addChannelDataCallback(ChannelType.Battery, received, "Battery");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, received, "O1");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannelArtifact, received, "Artifact");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelAlphaArtifact, received, "EegIndexAlpha");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EmgChannel, received, "SpectrumPower");
        assertTrue(call(WidgetEngine::startSignal));
        // All five channels must deliver at least once within 20000 ms of the start.
        assertTrue(AndroidHost.runUntil(() -> data.size() == 5, 20000));
        assertEquals(90, data.get("NULL/Battery")[0]);
        for (Object v : data.get("EegChannel/O1")) {
            // Every EEG sample must lie within plus or minus 300e-6.
            assertTrue(Math.abs((Double) v) < 300e-6);
        }
        assertTrue(data.get("EegChannelArtifact/Artifact")[0] instanceof ArtifactZone);
        double alpha = (Double) data.get("EegIndexChannelAlphaArtifact/EegIndexAlpha")[0];
        // The alpha index must lie strictly between 1e-6 and 100e-6, and the EMG spectrum power
        // must be positive.
        assertTrue(alpha > 1e-6 && alpha < 100e-6);
        assertTrue((Double) data.get("EmgChannel/SpectrumPower")[0] > 0);

        assertTrue(call(WidgetEngine::stopSignal));
        // After the stop, 300 ms lets data already under way arrive before the map is cleared; the
        // following second must bring no new EEG samples.
        AndroidHost.run(300);
        data.clear();
        AndroidHost.run(1000);
        assertFalse(data.containsKey("EegChannel/O1"));

        // Detection runs on the top activity for this address. All four electrodes must report a
        // state within 5000 ms, each Normal, and the device callback must have seen T3, O1, O2 and
        // T4.
        SrvFab.i().startElectrodeDetect(AndroidHost.top(), ADDRESS);
        assertTrue(AndroidHost.runUntil(() -> states().size() == 4, 5000));
        for (DevElState state : states()) {
            assertEquals(DevElState.ElState.Normal, state.getElState());
        }
        assertTrue(electrodes.containsAll(List.of("T3", "O1", "O2", "T4")));
        SrvFab.i().stopElectrodeDetect(AndroidHost.top(), ADDRESS);

        // The selection left the headband in the history as its only entry.
        List<DeviceDesc> history = WidgetEngine.getDevHistory();
        assertEquals(1, history.size());
        assertEquals(ADDRESS, history.get(0).getAddress());

        // Clearing the current devices disconnects the headband and empties the process list
        // within 500 ms; the history entry stays until removeDevHistory, which runs on the worker
        // and returns true.
        WidgetEngine.clearCurrentDevs();
        AndroidHost.run(500);
        assertFalse(WidgetEngine.isSelectedDevConnected());
        assertTrue(WidgetEngine.getDevProcessList().isEmpty());
        assertTrue(call(() -> WidgetEngine.removeDevHistory(ADDRESS)));
        assertTrue(WidgetEngine.getDevHistory().isEmpty());
    }

    /**
     * Turns a null from getElectrodeState into an empty list so runUntil can poll its size without
     * a null check.
     */
    private static Collection<DevElState> states() {
        Collection<DevElState> states = WidgetEngine.getElectrodeState(ADDRESS);
        return states == null ? List.of() : states;
    }

    /**
     * Submits the task to the worker, waits up to 20000 ms for it, then returns its result or
     * rethrows its failure.
     */
    private boolean call(java.util.concurrent.Callable<Boolean> task) throws Exception {
        Future<Boolean> result = worker.submit(task);
        assertTrue(AndroidHost.runUntil(result::isDone, 20000));
        return result.get();
    }
}
