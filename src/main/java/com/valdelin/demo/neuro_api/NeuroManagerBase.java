/*
 * Declares one event notifier for each kind of device event, each typed by its payload: found,
 * connected and disconnected devices, scan end, electrode resistance state, signal updates,
 * emotional state, four rhythm values, and sleep timing, stop and data updates.
 */
package com.valdelin.demo.neuro_api;

import com.valdelin.demo.sleepdata.SleepData;
import com.britedex.common.SubscribersNotifier;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.neurosdk.Device;

/**
 * Every field is public and non-final, so a subclass such as NeuroManager can replace each
 * notifier with another object's after construction.
 */
public class NeuroManagerBase {
    public SubscribersNotifier<Device> onDeviceFound = new SubscribersNotifier<>();
    public SubscribersNotifier<Device> onDeviceConnected = new SubscribersNotifier<>();
    public SubscribersNotifier<Boolean> onScanEnd = new SubscribersNotifier<>();
    public SubscribersNotifier<ResistState> onElectrodesConnected = new SubscribersNotifier<>();
    public SubscribersNotifier<Long> updateSignal = new SubscribersNotifier<>();
    public SubscribersNotifier<EmotionalState> updateBrainWaves = new SubscribersNotifier<>();
    public SubscribersNotifier<Device> onDeviceDisconnected = new SubscribersNotifier<>();
    public SubscribersNotifier<Double> alphaChanged = new SubscribersNotifier<>();
    public SubscribersNotifier<Double> betaChanged = new SubscribersNotifier<>();
    public SubscribersNotifier<Double> thetaChanged = new SubscribersNotifier<>();
    public SubscribersNotifier<Double> deltaChanged = new SubscribersNotifier<>();
    public SubscribersNotifier<int[]> onSleepTimeUpdate = new SubscribersNotifier<>();
    public SubscribersNotifier<Long> onSleepStop = new SubscribersNotifier<>();
    public SubscribersNotifier<SleepData> onSleepDataUpdate = new SubscribersNotifier<>();
}
