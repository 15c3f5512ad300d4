/*
 * Contract for the device layer: scanning, connecting, electrode resistance, signal, emotional and
 * sleep updates, plus accessors for artifact, EEG and mapping channels.
 */
package com.valdelin.demo.neuro_api;

import com.valdelin.demo.BrainBitInfo;
import com.britedex.extensions.channels.eeg.EegArtifactChannel;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.neurosdk.Device;
import com.britedex.neurosdk.channels.SignalChannel;

import java.util.List;
import java.util.Map;

public interface NeuroInterface {
    /**
     * In FakeNeuroManager, time is the scan length in milliseconds, with one device notification
     * per second.
     */
    void initScanner(int time);
    void connectToDevice(Device device);
    void startSignal();
    void stopSignal();
    void getElectrodesState(Device device);
    boolean isItActiveDevice(Device device);
    /**
     * In FakeNeuroManager, the first call answers false and every later call answers true.
     */
    boolean isActiveDeviceSet();
    List<BrainBitInfo> getDevicesList();
    boolean startEmotionalUpdate();
    boolean stopEmotionalUpdate();
    void stop();
    void stopResistance();
    void startSleepUpdate();
    void stopSleepUpdate();

    EegArtifactChannel getArtifactChannel();
    Map<String, SignalChannel> getEegChannels();

    void startMapping();
    void stopMapping();
    Map<String, EegIndexChannel> getMappingChannels(EegIndex eegIndex);
}
