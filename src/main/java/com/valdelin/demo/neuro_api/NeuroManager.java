/*
 * Routes device operations either to the hardware-backed RealNeuroManager singleton or to the
 * simulated FakeNeuroManager singleton, depending on the Settings.Manager value given at
 * construction. The constructor swaps the inherited notifiers for the chosen singleton's own
 * notifier objects, so listeners attached through this wrapper receive that backend's events. Most
 * methods forward to the same singleton. Disconnect, mapping and filters have no fake path: in
 * fake mode they do nothing or return null.
 */
package com.valdelin.demo.neuro_api;

import android.content.Context;

import com.valdelin.demo.BrainBitInfo;
import com.valdelin.demo.ui.FilterInfo;
import com.valdelin.demo.utils.Settings;
import com.britedex.extensions.channels.eeg.EegArtifactChannel;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.neurosdk.Device;
import com.britedex.neurosdk.channels.SignalChannel;

import java.util.List;
import java.util.Map;

/**
 * Implements NeuroInterface purely by delegation and keeps no device state of its own beyond the
 * context and the backend mode.
 */
public class NeuroManager extends NeuroManagerBase implements NeuroInterface {
    /**
     * Kept only so that each method can look up the backend through getInstance(ctx); the
     * singleton is fetched again on every call rather than cached here.
     */
    private Context ctx;
    /**
     * Fixed at construction. Any value other than Real selects the fake backend in every method
     * that branches on it.
     */
    private Settings.Manager manager;

    public NeuroManager(Context ctx, Settings.Manager manager) {
        this.ctx = ctx;
        this.manager = manager;

        // The fields are reassigned, not subscribed to. The empty notifiers created by
        // NeuroManagerBase are dropped and this object then shares the singleton's notifier
        // instances. A subscription made through any NeuroManager in the same mode therefore lands
        // on the same notifier object.
        if (manager == Settings.Manager.Real) {
            onElectrodesConnected = RealNeuroManager.getInstance(ctx).onElectrodesConnected;
            onDeviceConnected = RealNeuroManager.getInstance(ctx).onDeviceConnected;
            onDeviceFound = RealNeuroManager.getInstance(ctx).onDeviceFound;
            onScanEnd = RealNeuroManager.getInstance(ctx).onScanEnd;
            updateSignal = RealNeuroManager.getInstance(ctx).updateSignal;
            updateBrainWaves = RealNeuroManager.getInstance(ctx).updateBrainWaves;
            onDeviceDisconnected = RealNeuroManager.getInstance(ctx).onDeviceDisconnected;
            alphaChanged = RealNeuroManager.getInstance(ctx).alphaChanged;
            betaChanged = RealNeuroManager.getInstance(ctx).betaChanged;
            thetaChanged = RealNeuroManager.getInstance(ctx).thetaChanged;
            deltaChanged = RealNeuroManager.getInstance(ctx).deltaChanged;
            onSleepTimeUpdate = RealNeuroManager.getInstance(ctx).onSleepTimeUpdate;
            onSleepStop = RealNeuroManager.getInstance(ctx).onSleepStop;
            onSleepDataUpdate = RealNeuroManager.getInstance(ctx).onSleepDataUpdate;
        } else {
            onElectrodesConnected = FakeNeuroManager.getInstance(ctx).onElectrodesConnected;
            onDeviceConnected = FakeNeuroManager.getInstance(ctx).onDeviceConnected;
            onDeviceFound = FakeNeuroManager.getInstance(ctx).onDeviceFound;
            onScanEnd = FakeNeuroManager.getInstance(ctx).onScanEnd;
            updateSignal = FakeNeuroManager.getInstance(ctx).updateSignal;
            updateBrainWaves = FakeNeuroManager.getInstance(ctx).updateBrainWaves;
            onDeviceDisconnected = FakeNeuroManager.getInstance(ctx).onDeviceDisconnected;
            alphaChanged = FakeNeuroManager.getInstance(ctx).alphaChanged;
            betaChanged = FakeNeuroManager.getInstance(ctx).betaChanged;
            thetaChanged = FakeNeuroManager.getInstance(ctx).thetaChanged;
            deltaChanged = FakeNeuroManager.getInstance(ctx).deltaChanged;
            onSleepTimeUpdate = FakeNeuroManager.getInstance(ctx).onSleepTimeUpdate;
            onSleepStop = FakeNeuroManager.getInstance(ctx).onSleepStop;
            onSleepDataUpdate = FakeNeuroManager.getInstance(ctx).onSleepDataUpdate;
        }
    }

    @Override
    public void initScanner(int timeout) {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).initScanner(timeout);
        } else {
            FakeNeuroManager.getInstance(ctx).initScanner(timeout);
        }
    }

    @Override
    public void connectToDevice(Device device) {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).connectToDevice(device);
        } else {
            FakeNeuroManager.getInstance(ctx).connectToDevice(device);
        }
    }

    @Override
    public void getElectrodesState(Device device) {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).getElectrodesState(device);
        } else {
            FakeNeuroManager.getInstance(ctx).getElectrodesState(device);
        }
    }

    @Override
    public boolean isActiveDeviceSet() {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).isActiveDeviceSet();
        } else {
            return FakeNeuroManager.getInstance(ctx).isActiveDeviceSet();
        }
    }

    @Override
    public List<BrainBitInfo> getDevicesList() {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).getDevicesList();
        } else {
            return FakeNeuroManager.getInstance(ctx).getDevicesList();
        }
    }

    @Override
    public void startSignal() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).startSignal();
        } else {
            FakeNeuroManager.getInstance(ctx).startSignal();
        }
    }

    @Override
    public Map<String, SignalChannel> getEegChannels() {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).getEegChannels();
        } else {
            return FakeNeuroManager.getInstance(ctx).getEegChannels();
        }
    }

    /**
     * In fake mode this calls the fake backend's stop() rather than a stopSignal method. This is
     * the same backend call used by stop() below, but here this wrapper's notifiers are not
     * unsubscribed.
     */
    @Override
    public void stopSignal() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).stopSignal();
        } else {
            FakeNeuroManager.getInstance(ctx).stop();
        }
    }

    @Override
    public boolean startEmotionalUpdate() {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).startEmotionalUpdate();
        } else {
            return FakeNeuroManager.getInstance(ctx).startEmotionalUpdate();
        }
    }

    @Override
    public boolean stopEmotionalUpdate() {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).stopEmotionalUpdate();
        } else {
            return FakeNeuroManager.getInstance(ctx).stopEmotionalUpdate();
        }
    }

    /**
     * In fake mode this does nothing, so disconnecting only reaches the real backend.
     */
    public void disconnect() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).disconnect();
        }
    }

    /**
     * Calls unsubscribe() on all fourteen notifiers before shutting down the backend. Because the
     * constructor made them the singleton's own objects, this acts on notifiers that any other
     * holder of the same singleton also uses, not on private copies.
     */
    @Override
    public void stop() {
        onElectrodesConnected.unsubscribe();
        onDeviceConnected.unsubscribe();
        onDeviceFound.unsubscribe();
        onScanEnd.unsubscribe();
        updateSignal.unsubscribe();
        updateBrainWaves.unsubscribe();
        onSleepTimeUpdate.unsubscribe();

        onDeviceDisconnected.unsubscribe();
        alphaChanged.unsubscribe();
        betaChanged.unsubscribe();
        thetaChanged.unsubscribe();
        deltaChanged.unsubscribe();

        onSleepStop.unsubscribe();
        onSleepDataUpdate.unsubscribe();

        // The backend is stopped only after every notifier has been unsubscribed.
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).stop();
        } else {
            FakeNeuroManager.getInstance(ctx).stop();
        }
    }

    @Override
    public void stopResistance() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).stopResistance();
        } else {
            FakeNeuroManager.getInstance(ctx).stopResistance();
        }
    }

    @Override
    public void startSleepUpdate() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).startSleepUpdate();
        } else {
            FakeNeuroManager.getInstance(ctx).startSleepUpdate();
        }
    }

    @Override
    public void stopSleepUpdate() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).stopSleepUpdate();
        } else {
            FakeNeuroManager.getInstance(ctx).stopSleepUpdate();
        }
    }

    @Override
    public boolean isItActiveDevice(Device dev) {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).isItActiveDevice(dev);
        } else {
            return FakeNeuroManager.getInstance(ctx).isItActiveDevice(dev);
        }
    }

    @Override
    public EegArtifactChannel getArtifactChannel() {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).getArtifactChannel();
        } else {
            return FakeNeuroManager.getInstance(ctx).getArtifactChannel();
        }
    }

    /**
     * No fake counterpart, so in fake mode mapping simply never starts.
     */
    @Override
    public void startMapping() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).startMapping();
        }
    }

    /**
     * Matches startMapping: in fake mode this does nothing.
     */
    @Override
    public void stopMapping() {
        if (manager == Settings.Manager.Real) {
            RealNeuroManager.getInstance(ctx).stopMapping();
        }
    }

    /**
     * In fake mode this returns null rather than an empty map, so callers must null-check the
     * result before iterating it.
     */
    @Override
    public Map<String, EegIndexChannel> getMappingChannels(EegIndex index) {
        if (manager == Settings.Manager.Real) {
            return RealNeuroManager.getInstance(ctx).getMappingChannels(index);
        } else {
            return null;
        }
    }

    /**
     * This ignores the manager field and always calls the fake backend, even when the wrapper was
     * built for Real.
     */
    public void stopSleepUpdateWithEndSleep() {
        FakeNeuroManager.getInstance(ctx).stopSleepUpdateWithEndSleep();
    }

    /**
     * Unlike the other methods, this picks the backend from the global Settings.isFake() flag
     * rather than the manager passed to the constructor. The two choices can differ if they are
     * set independently. When the flag is fake, the filters are silently ignored.
     */
    public void setFilters(List<FilterInfo> filtersInfo) {
        if (!Settings.getInstance().isFake()) {
            RealNeuroManager.getInstance(ctx).setFilters(filtersInfo);
        }
    }

    /**
     * This uses the same global flag as setFilters and returns null, not an empty list, when it
     * reports fake.
     */
    public List<FilterInfo> getFilters() {
        return Settings.getInstance().isFake() ? null : RealNeuroManager.getInstance(ctx).getFilters();
    }
}
