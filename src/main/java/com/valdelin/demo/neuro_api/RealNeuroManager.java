/*
 * Drives one EEG headband through the SDK: scanning for devices, connecting, streaming raw and
 * band-index channels, per-electrode band mapping, an electrode-resistance sequence, and emotional
 * state through WidgetEngine. Results reach listeners only through notifiers inherited from the
 * base class, such as onDeviceFound, updateSignal and alphaChanged. All operations share one
 * active Device held by a single instance from getInstance. The expected order is initScanner,
 * connectToDevice, then startSignal or startMapping, their matching stop call, and finally
 * disconnect. stop() tears down scanning, emotional updates and signal channels together, and
 * initScanner calls it first.
 */
package com.valdelin.demo.neuro_api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.valdelin.demo.BrainBitInfo;
import com.valdelin.demo.ui.FilterInfo;
import com.britedex.common.INotificationCallback;
import com.britedex.extensions.channels.eeg.EegArtifactChannel;
import com.britedex.extensions.channels.eeg.EegChannel;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.extensions.channels.eeg.EmotionalStateChannel;
import com.britedex.neurosdk.Device;
import com.britedex.neurosdk.DeviceScanner;
import com.britedex.neurosdk.channels.ChannelInfo;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.neurosdk.channels.Filter;
import com.britedex.neurosdk.channels.ResistanceChannel;
import com.britedex.neurosdk.channels.SignalChannel;
import com.britedex.neurosdk.parameters.Command;
import com.britedex.neurosdk.parameters.Parameter;
import com.britedex.neurosdk.parameters.ParameterName;
import com.britedex.neurosdk.parameters.types.DeviceState;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.service.conf.DevConf;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.ChannelWrap;
import com.britedex.widget.service.models.IChannelData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every streaming call dereferences mActiveDevice, so connectToDevice (or an equivalent
 * assignment) must come before startSignal, startMapping, stopMapping or stopResistance.
 */
public class RealNeuroManager extends NeuroManagerBase implements NeuroInterface {
    String TAG = "BrainBitApp";

    /**
     * Filled by the scanner callback, emptied at the start of each scan, and pruned of
     * address-less entries by getDevicesList.
     */
    private List<BrainBitInfo> devices = new ArrayList<>();
    /**
     * Highest total sample count reported by any signal channel; reset to 0 by stopSignal so the
     * next session's lengths are forwarded again.
     */
    private long mSignalLength = 0;
    private Device mActiveDevice;
    private DeviceScanner mScanner;

    private EegArtifactChannel mArtifactChannel;
    private EegIndexChannel mAlphaChannel = null;
    private EegIndexChannel mBetaChannel = null;
    private EegIndexChannel mThetaChannel = null;
    private EegIndexChannel mDeltaChannel = null;
    private EmotionalStateChannel mEmotionChannel = null;

    /**
     * Released by stopResistance, which unsubscribes each channel before clearing the map.
     */
    private Map<String, ResistanceChannel> mResistanceMap;
    private Map<String, EegChannel> mEegChannelCollection;
    private Map<String, SignalChannel> mSignalChannelCollection;

    private Context ctx;
    private List<FilterInfo> filters;

    /**
     * Per-electrode band channels keyed by "T3", "T4", "O1" and "O2", built by startMapping,
     * returned by getMappingChannels and dropped by stopMapping.
     */
    Map<String, EegIndexChannel> mappingDataA;
    Map<String, EegIndexChannel> mappingDataB;
    Map<String, EegIndexChannel> mappingDataD;
    Map<String, EegIndexChannel> mappingDataT;

    private CountDownTimer electrodesStateTimer;
    /**
     * Fixed resistance sequence walked by electrodesStateTimer using stateId.
     */
    private List<ResistState> states;
    private static RealNeuroManager sRealNeuroManager = null;

    /**
     * Creates the instance once, then replaces the stored context whenever a different one is
     * passed, so the scanner and toasts use the latest caller's context.
     */
    public static synchronized RealNeuroManager getInstance(Context context) {
        if (sRealNeuroManager == null) {
            sRealNeuroManager = new RealNeuroManager();
        }
        if (context != sRealNeuroManager.ctx ){
            sRealNeuroManager.ctx =  context;
        }
        return sRealNeuroManager;
    }

    /**
     * Returns false both when the device has no Bluetooth adapter and when the adapter is switched
     * off.
     */
    private boolean checkBluetooth(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null){
            return false;
        }else if (!adapter.isEnabled()){
            return false;
        }
        return  true;
    }

    @Override
    public void initScanner (int scantime) {
        stop();
        if (devices != null){
            devices.clear();
        }
        mActiveDevice = null;
        //проверить что блютуз действительно включен
        if (checkBluetooth()){
            // A new scanner is built for every scan; the old one was stopped and released by
            // stop().
            mScanner = new DeviceScanner(ctx);
            mScanner.deviceFound.subscribe(
                    new INotificationCallback<Device>()
                    {
                        @Override
                        public void onNotify(final Object sender, final Device device){
                            // Each discovered device is recorded with its Name and Address
                            // parameters and a 0 third value, then forwarded unchanged to
                            // onDeviceFound listeners.
                            devices.add(new BrainBitInfo((String) device.readParam(ParameterName.Name), (String) device.readParam(ParameterName.Address), 0));
                            Log.i(TAG, "deviceFound");
                            onDeviceFound.sendNotification(this, device);
                        }
                    }
            );

            mScanner.scanStateChanged.subscribe(
                    new INotificationCallback<Boolean>()
                    {
                        @Override
                        public void onNotify(final Object sender, final Boolean scanning){
                            // Only the transition to not-scanning matters; the listener then
                            // unsubscribes, so onScanEnd fires once per scanner.
                            if (!scanning) {
                                Log.i(TAG, "onScanEnd");
                                onScanEnd.sendNotification(this, scanning);
                                if (mScanner != null){
                                    mScanner.scanStateChanged.unsubscribe();
                                }
                            }
                        }
                    }
            );
            mScanner.startScan(scantime);
        } else {
            // With Bluetooth unavailable, listeners still get onScanEnd(false), the same event a
            // finished scan produces, so they need not handle a separate failure path.
            Toast.makeText(ctx, "Bluetooth is disabled", Toast.LENGTH_SHORT).show();
            onScanEnd.sendNotification(this, false);
        }
    }

    @Override
    public void connectToDevice(final Device device) {
        mActiveDevice = device;
        mActiveDevice.parameterChanged.subscribe(
            new INotificationCallback<ParameterName>()
            {
                @Override
                public void onNotify(Object sender, ParameterName paramName)
                {
                    if (paramName == ParameterName.State) {
                        Log.i(TAG, " mActiveDevice.parameterChanged");
                        DeviceState devState = (DeviceState)mActiveDevice.readParam(ParameterName.State);
                        switch (devState) {
                            case Connected:
                                Log.i(TAG, "Supported params:");

                                for (Parameter param : mActiveDevice.parameters()) {
                                    Log.i(TAG, param.getName().toString());
                                }

                                Log.i(TAG, "Supported commands:");

                                for (Command command : mActiveDevice.commands()) {
                                    Log.i(TAG, command.toString());
                                }

                                Log.i(TAG, "Supported channels:");

                                for (ChannelInfo channel : mActiveDevice.channels()) {
                                    Log.i(TAG,  channel.getName());
                                }
                                onDeviceConnected.sendNotification(this, mActiveDevice);
                                // Unsubscribing after the first Connected event means later state
                                // changes, including a disconnect, no longer reach this handler.
                                mActiveDevice.parameterChanged.unsubscribe();
                                if (mScanner != null){
                                    mScanner.stopScan();
                                }
                                break;
                        }
                    }
                }
            }
            );
        mActiveDevice.connect();
    }

    /**
     * Position in the states list; it persists across timer ticks and calls and is reset only by
     * stopResistance.
     */
    private int stateId = 0;

    @Override
    public void getElectrodesState(Device device) {
        states = new ArrayList<>();
            states.add(new ResistState("T3", 0L));
            states.add(new ResistState("T4", 0L));
            states.add(new ResistState("O1", 0L));
            states.add(new ResistState("O2", 0L));
            states.add(new ResistState("T3", 35L));
            states.add(new ResistState("T4", 5756L));
            states.add(new ResistState("O1", 9L));
            states.add(new ResistState("O2", 35L));
            states.add(new ResistState("T3", 27L));
            states.add(new ResistState("T4", 5666L));
            states.add(new ResistState("O1", 9L));
            states.add(new ResistState("O2", 31L));
            // CountDownTimer runs its callbacks on the looper of the thread that creates it, so it
            // is built inside a main-thread post.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A 15000 ms timer with a 1000 ms interval ticks about fifteen times. For
                    // example, tick 0 sends T3 with 0 and tick 4 sends T3 with 35. From tick 12
                    // on, stateId is past the last index, so nothing is sent while the counter
                    // keeps increasing.
                    electrodesStateTimer = new CountDownTimer(15000,1000) {
                        public void onTick(long millisUntilFinished) {
                            if (stateId < states.size()) {
                                onElectrodesConnected.sendNotification(this, states.get(stateId));
                            }
                            stateId++;
                        }
                        public void onFinish() {
                        }
                    };
                    electrodesStateTimer.start();
                }
            });
    }

    @Override
    public void stopResistance() {
        if (mResistanceMap != null) {
            for (ResistanceChannel resChan: mResistanceMap.values()) {
                resChan.dataLengthChanged.unsubscribe();
            }
            mResistanceMap.clear();
            mResistanceMap = null;
        }

        mActiveDevice.execute(Command.StopResist);
        if (electrodesStateTimer != null){
            electrodesStateTimer.cancel();
        }
        stateId = 0;
    }

    @Override
    public boolean isItActiveDevice(Device device) {
        return mActiveDevice==device;
    }

    @Override
    public boolean isActiveDeviceSet() {
        return !(mActiveDevice == null);
    }

    @Override
    public List<BrainBitInfo> getDevicesList(){
        for (Iterator<BrainBitInfo> iterator = devices.iterator(); iterator.hasNext(); ) {
            BrainBitInfo value = iterator.next();
            if (value.address == null) {
                iterator.remove();
            }
        }
        return devices;
    }

    public void setFilters(List<FilterInfo> filters) {
        // Copies into a fresh list so later changes to the caller's list do not alter the active
        // filter set.
        this.filters = new ArrayList<>();
        this.filters.addAll(filters);
    }

    public List<FilterInfo> getFilters() {
        return filters;
    }

    /**
     * Keeps only checked filters, in their original order. For example, three filters with the
     * second unchecked give a two-element array of the first and third. The caller must ensure
     * filters is not null.
     */
    private Filter[] createFilterArray() {
        List<Filter> checkedFilters = new ArrayList<>();

        for (FilterInfo sfi : filters) {
            if (sfi.checked) {
                checkedFilters.add(sfi.filter);
            }
        }

        return checkedFilters.toArray(new Filter[checkedFilters.size()]);
    }

    @Override
    public void startSignal(){
        DeviceState devState = (DeviceState)mActiveDevice.readParam(ParameterName.State);
        if (devState == DeviceState.Disconnected) {
            stop();
            mActiveDevice = null;
            return;
        }
        mSignalChannelCollection = new HashMap<>();
        mEegChannelCollection = new HashMap<>();
        for (ChannelInfo channelInfo : mActiveDevice.channels()) {
            if (channelInfo.getType() != ChannelType.Signal)
                continue;

            Log.d("CreateChannel", String.format("Creating channel %s, index: %d", channelInfo.getName(), channelInfo.getIndex()));

            SignalChannel signalChannel;
            // Any non-null filter list, even one with nothing checked, selects the filtered
            // constructor; only null gives an unfiltered channel.
            if (filters != null){
                signalChannel = new SignalChannel(mActiveDevice, createFilterArray(), channelInfo);
            } else {
                signalChannel = new SignalChannel(mActiveDevice, channelInfo);
            }
            signalChannel.dataLengthChanged.subscribe(
                    new INotificationCallback<Long>()
                    {
                        @Override
                        public void onNotify(Object sender, Long totalLength)
                        { // update total signal length
                            // Several channels report lengths, so only a new maximum is forwarded.
                            // Reports of 250, 250 and 251 produce notifications for 250 and 251
                            // only.
                            if (totalLength > mSignalLength) {
                                mSignalLength = totalLength;
                                updateSignal.sendNotification(this, mSignalLength);
                            }
                        }
                    }
            );

            EegChannel eegChannel = new EegChannel(mActiveDevice, channelInfo);

            mSignalChannelCollection.put(signalChannel.info().getName(), signalChannel);
            mEegChannelCollection.put(eegChannel.info().getName(), eegChannel);
        }

        EegChannel t3channel = mEegChannelCollection.get("T3");
        EegChannel t4channel = mEegChannelCollection.get("T4");
        EegChannel o1channel = mEegChannelCollection.get("O1");
        EegChannel o2channel = mEegChannelCollection.get("O2");

        // All four electrodes are needed for the artifact and index channels. If one is missing,
        // the method returns before StartSignal, leaving the raw channels created but no data
        // requested.
        if (t3channel == null || t4channel == null || o1channel == null || o2channel == null) {
            Log.w("ChannelsModel", "Failed start calculations: one of the channels is null");
            return;
        }

        // The artifact channel is shared by all four index channels below, so their values are
        // computed with the same artifact detection.
        mArtifactChannel = new EegArtifactChannel(t3channel, t4channel, o1channel, o2channel);

        //альфа канал
        EegChannel[] alpha = {mEegChannelCollection.get("O1"), mEegChannelCollection.get("O2")};
        // Alpha and delta are computed from O1 and O2, beta and theta from T3 and T4.
        mAlphaChannel =  new EegIndexChannel(EegIndex.Alpha, alpha, mArtifactChannel);
        //количество данных в канале
        mAlphaChannel.dataLengthChanged.subscribe(new INotificationCallback<Long>() {
            @Override
            public void onNotify(Object sender, Long totalLength) {
                // Reads a single sample at the last index, so listeners receive only the newest
                // alpha value per length change. The beta, theta and delta handlers below follow
                // the same pattern.
                double result = mAlphaChannel.readData(mAlphaChannel.totalLength() - 1L, 1L)[0];
                alphaChanged.sendNotification(this, result);
            }
        });

        //бета канал
        EegChannel[] beta = {mEegChannelCollection.get("T3"), mEegChannelCollection.get("T4")};
        mBetaChannel = new EegIndexChannel(EegIndex.Beta, beta, mArtifactChannel);
        //количество данных в канале
        mBetaChannel.dataLengthChanged.subscribe(new INotificationCallback<Long>() {
            @Override
            public void onNotify(Object sender, Long totalLength) {
                double result = mBetaChannel.readData(mBetaChannel.totalLength() - 1L, 1L)[0];
                betaChanged.sendNotification(this, result);
            }
        });

        //тета канал
        EegChannel[] theta = {mEegChannelCollection.get("T3"), mEegChannelCollection.get("T4")};
        mThetaChannel = new EegIndexChannel(EegIndex.Theta, theta, mArtifactChannel);
        //количество данных в канале
        mThetaChannel.dataLengthChanged.subscribe(new INotificationCallback<Long>() {
            @Override
            public void onNotify(Object sender, Long totalLength) {
                double result = mThetaChannel.readData(mThetaChannel.totalLength() - 1L, 1L)[0];
                thetaChanged.sendNotification(this, result);
            }
        });

        //дельта канал
        EegChannel[] delta = {mEegChannelCollection.get("O1"), mEegChannelCollection.get("O2")};
        mDeltaChannel = new EegIndexChannel(EegIndex.Delta, delta, mArtifactChannel);
        //количество данных в канале
        mDeltaChannel.dataLengthChanged.subscribe(new INotificationCallback<Long>() {
            @Override
            public void onNotify(Object sender, Long totalLength) {
                double result = mDeltaChannel.readData(mDeltaChannel.totalLength() - 1L, 1L)[0];
                deltaChanged.sendNotification(this, result);
            }
        });

        // StartSignal is sent only after every subscriber is attached, so no early samples go
        // unreported.
        mActiveDevice.execute(Command.StartSignal);
    }

    @Override
    public void startMapping() {
        DeviceState devState = (DeviceState)mActiveDevice.readParam(ParameterName.State);
        if (devState == DeviceState.Disconnected) {
            stop();
            mActiveDevice = null;
            return;
        }
        mEegChannelCollection = new HashMap<>();
        for (ChannelInfo channelInfo : mActiveDevice.channels()) {
            if (channelInfo.getType() != ChannelType.Signal)
                continue;

            Log.d("CreateChannel", String.format("Creating channel %s, index: %d", channelInfo.getName(), channelInfo.getIndex()));

            EegChannel eegChannel = new EegChannel(mActiveDevice, channelInfo);
            mEegChannelCollection.put(eegChannel.info().getName(), eegChannel);
        }

        // Single-element arrays make each index channel compute its band from one electrode,
        // giving a per-electrode value for mapping.
        EegChannel[] t3channel = {mEegChannelCollection.get("T3")};
        EegChannel[] t4channel = {mEegChannelCollection.get("T4")};
        EegChannel[] o1channel = {mEegChannelCollection.get("O1")};
        EegChannel[] o2channel = {mEegChannelCollection.get("O2")};

        // Sixteen index channels are built in total: four bands for each of four electrodes, each
        // band in its own map keyed by electrode name.
        mappingDataA = new HashMap<>();
        EegIndexChannel channel = new EegIndexChannel(EegIndex.Alpha, t3channel);
        mappingDataA.put("T3", channel);
        channel = new EegIndexChannel(EegIndex.Alpha, t4channel);
        mappingDataA.put("T4", channel);
        channel = new EegIndexChannel(EegIndex.Alpha, o1channel);
        mappingDataA.put("O1", channel);
        channel = new EegIndexChannel(EegIndex.Alpha, o2channel);
        mappingDataA.put("O2", channel);

        mappingDataB = new HashMap<>();
        channel = new EegIndexChannel(EegIndex.Beta, t3channel);
        mappingDataB.put("T3", channel);
        channel = new EegIndexChannel(EegIndex.Beta, t4channel);
        mappingDataB.put("T4", channel);
        channel = new EegIndexChannel(EegIndex.Beta, o1channel);
        mappingDataB.put("O1", channel);
        channel = new EegIndexChannel(EegIndex.Beta, o2channel);
        mappingDataB.put("O2", channel);

        mappingDataT = new HashMap<>();
        channel = new EegIndexChannel(EegIndex.Theta, t3channel);
        mappingDataT.put("T3", channel);
        channel = new EegIndexChannel(EegIndex.Theta, t4channel);
        mappingDataT.put("T4", channel);
        channel = new EegIndexChannel(EegIndex.Theta, o1channel);
        mappingDataT.put("O1", channel);
        channel = new EegIndexChannel(EegIndex.Theta, o2channel);
        mappingDataT.put("O2", channel);

        mappingDataD = new HashMap<>();
        channel = new EegIndexChannel(EegIndex.Delta, t3channel);
        mappingDataD.put("T3", channel);
        channel = new EegIndexChannel(EegIndex.Delta, t4channel);
        mappingDataD.put("T4", channel);
        channel = new EegIndexChannel(EegIndex.Delta, o1channel);
        mappingDataD.put("O1", channel);
        channel = new EegIndexChannel(EegIndex.Delta, o2channel);
        mappingDataD.put("O2", channel);
        mActiveDevice.execute(Command.StartSignal);
    }

    @Override
    public void stopMapping() {
        for (EegChannel channel : mEegChannelCollection.values()) {}
        mEegChannelCollection.clear();
        mEegChannelCollection = null;
        for (EegIndexChannel channel : mappingDataA.values()) {}
        mappingDataA.clear();
        mappingDataA = null;
        for (EegIndexChannel channel : mappingDataB.values()) {}
        mappingDataB.clear();
        mappingDataB = null;
        for (EegIndexChannel channel : mappingDataT.values()) {}
        mappingDataT.clear();
        mappingDataT = null;
        for (EegIndexChannel channel : mappingDataD.values()) {}
        mappingDataD.clear();
        mappingDataD = null;
        mActiveDevice.execute(Command.StopSignal);
    }

    @Override
    public Map<String, EegIndexChannel> getMappingChannels(EegIndex index) {
        if (index == EegIndex.Alpha){
            return mappingDataA;
        }
        if (index == EegIndex.Beta){
            return mappingDataB;
        }
        if (index == EegIndex.Theta){
            return mappingDataT;
        }
        if (index == EegIndex.Delta){
            return mappingDataD;
        }
        return null;
    }

    @Override
    public EegArtifactChannel getArtifactChannel() {
        return mArtifactChannel;
    }

    @Override
    public Map<String, SignalChannel> getEegChannels() {
        return mSignalChannelCollection;
    }

    @Override
    public void startSleepUpdate() {}

    @Override
    public void stopSleepUpdate() {}

    @Override
    public void stopSignal(){

        if (mActiveDevice != null) {
            mActiveDevice.execute(Command.StopSignal);
            Log.i(TAG, "stop signal execute");
        }
        if (mAlphaChannel != null) {
            mAlphaChannel.dataLengthChanged.unsubscribe();
        }
        if (mBetaChannel != null) {
            mBetaChannel.dataLengthChanged.unsubscribe();
        }
        // Dropping these references means a later startSignal builds fresh index channels rather
        // than reusing detached ones.
        mArtifactChannel = null;
        mBetaChannel = null;
        if (mThetaChannel != null){
            mThetaChannel.dataLengthChanged.unsubscribe();
        }
        mThetaChannel = null;
        if (mDeltaChannel != null){
            mDeltaChannel.dataLengthChanged.unsubscribe();
        }
        mDeltaChannel = null;

        if (mEegChannelCollection != null) {
            for (EegChannel channel : mEegChannelCollection.values()) {
                channel.dataLengthChanged.unsubscribe();
            }
        }
        if (mSignalChannelCollection != null) {
            for (SignalChannel channel : mSignalChannelCollection.values()) {
                channel.dataLengthChanged.unsubscribe();
            }
        }
        mSignalChannelCollection = null;
        mEegChannelCollection = null;

        // Without this reset, a new session's lengths, which start low, would never pass the old
        // maximum and updateSignal would stay silent.
        mSignalLength = 0;
    }

    private IChannelData<Object> emotionalStateIChannelData = new IChannelData<Object>()
    {
        @Override
        public void received(@Nullable String devAdr, @Nullable String channelId, @NotNull Object[] samples, double startTime, double duration, @Nullable ChannelType type, @NotNull ChannelCustomType customType)
        {
            Log.i("State", "updateBrainWaves.sendNotification = " + ((EmotionalState)samples[0]).State);
            updateBrainWaves.sendNotification(this, (EmotionalState)samples[0]);
        }
    };

    @Override
    public boolean startEmotionalUpdate() {
        boolean result = WidgetEngine.startSignal();

        if (mEmotionChannel == null) {
            Collection<DevConf> devs = WidgetEngine.getDevProcessList();
            EegChannel o1 = null;
            EegChannel o2 = null;
            EegChannel t3 = null;
            EegChannel t4 = null;
            // Only the configuration whose address matches the selected device is used; the loop
            // stops after it.
            for (DevConf dev : devs) {
                if (!dev.getAdr().equals(WidgetEngine.getSelectedDevAddress())) {
                    continue;
                }

                ChannelWrap cw = dev.getChannel(ChannelCustomType.EegChannel, "O1");
                if (cw != null) {
                    o1 = (EegChannel) cw.getChannel();
                }
                cw = dev.getChannel(ChannelCustomType.EegChannel, "O2");
                if (cw != null) {
                    o2 = (EegChannel) cw.getChannel();
                }
                cw = dev.getChannel(ChannelCustomType.EegChannel, "T3");
                if (cw != null) {
                    t3 = (EegChannel) cw.getChannel();
                }
                cw = dev.getChannel(ChannelCustomType.EegChannel, "T4");
                if (cw != null) {
                    t4 = (EegChannel) cw.getChannel();
                }
                break;
            }

            // If any of the four electrodes is missing, no channel is created, so a later call
            // tries the lookup again.
            if (o1 == null || o2 == null || t3 == null || t4 == null) {
                return result;
            }

            mEmotionChannel = new EmotionalStateChannel(t3, t4, o1, o2);

            mEmotionChannel.dataLengthChanged.subscribe(new INotificationCallback<Long>() {
                @Override
                public void onNotify(Object sender, Long totalLength) {
                    // Uses the length from the event to read only the newest emotional state.
                    EmotionalState state = mEmotionChannel.readData(totalLength - 1L, 1L)[0];
                    updateBrainWaves.sendNotification(this, state);
                }
            });
        } else {
            // The existing channel is reused, but its listener must be attached again because
            // stopEmotionalUpdate removed it.
            mEmotionChannel.dataLengthChanged.subscribe(new INotificationCallback<Long>() {
                @Override
                public void onNotify(Object sender, Long totalLength) {
                    EmotionalState state = mEmotionChannel.readData(totalLength - 1L, 1L)[0];
                    updateBrainWaves.sendNotification(this, state);
                }
            });
        }

        return result;
    }

    @Override
    public boolean stopEmotionalUpdate() {
        boolean result = WidgetEngine.stopSignal();
        if (result) {
            Log.i("EmotionalUpdate", "Signal stopped");
        }

        if (mEmotionChannel != null)
            mEmotionChannel.dataLengthChanged.unsubscribe();

        return result;
    }

    @Override
    public void stop(){
        if (mScanner != null){
            if (mScanner.scanStateChanged != null) {
                mScanner.scanStateChanged.unsubscribe();
            }
            mScanner.stopScan();
            mScanner = null;
        }

        // Отключить все обновления
        stopEmotionalUpdate();
        stopSignal();
    }

    /**
     * Does nothing when no device is set. Otherwise it stops all activity before disconnecting,
     * then clears the active device so later isActiveDeviceSet calls return false.
     */
    public void disconnect(){
        if (mActiveDevice != null) {
            stop();
            mActiveDevice.disconnect();
            mActiveDevice = null;
        }
    }
}
