/*
 * Shows a live heatmap of one EEG rhythm over four electrodes (O1, O2, T3, T4) of the device
 * selected in WidgetEngine. onCreate registers device and battery callbacks, picks the four raw
 * EEG channels off the selected device and builds index channels per rhythm, cached in the
 * Settings singleton by rhythm, electrode and window length. A Timer then ticks every 60 ms; each
 * tick reads the newest value of each electrode for the chosen rhythm, or random values in fake
 * mode, and posts them to the brain surface and debug labels on the UI thread. Spinners choose the
 * rhythm, the upper border of the scale and the window length; onPause stops the timer and, in
 * real mode, unregisters the callbacks that onResume registers again.
 */
package com.valdelin.demo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.valdelin.demo.neuro_api.NeuroManager;
import com.valdelin.demo.ui.BrainSurfaceView;
import com.valdelin.demo.ui.SpinnerAdapter;
import com.valdelin.demo.utils.Settings;
import com.britedex.extensions.channels.eeg.EegChannel;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.indicator.DevStateView;
import com.britedex.widget.notify.Alert;
import com.britedex.widget.service.conf.DevConf;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.ChannelWrap;
import com.britedex.widget.service.models.DevElState;
import com.britedex.widget.service.models.DevErrorType;
import com.britedex.widget.service.models.DevWrap;
import com.britedex.widget.service.models.IChannelData;
import com.britedex.widget.service.models.IDevCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingFragment extends BaseFragment {

    /**
     * Receives a BrainMapData on every tick through setRithm and the scale's upper border from the
     * voltage spinner.
     */
    private BrainSurfaceView mBrainSurfaceView;
    private TextView mRithmNameTextView;
    private TextView mUpBorder;
    /**
     * Shows connection state, battery level and device name, fed both at view setup and from the
     * device and battery callbacks.
     */
    private DevStateView mDevStateView;
    /**
     * The four labels below print the raw per-electrode numbers; their container is only visible
     * when Settings.showDebugValueHeatMap is set.
     */
    private TextView mTVO1;
    private TextView mTVO2;
    private TextView mTVT3;
    private TextView mTVT4;

    /**
     * Null when stopped; setupTimer replaces it and stopTimer cancels it. Its background thread
     * runs UpdateBrainTask, which is why drawBrain posts back to the UI thread.
     */
    private Timer updateBrainTimer;

    // Set when onPause removed the device and battery callbacks, so onResume adds them back.
    private boolean callbacksRemoved = false;

    /**
     * Electrode name to index channel for one rhythm. refreshChannels assigns a new map to each
     * field; the timer only draws a rhythm whose map is non-empty, so the maps stay empty when any
     * electrode channel is missing.
     */
    private Map<String, EegIndexChannel> alphaChannels = new HashMap<>();
    private Map<String, EegIndexChannel> betaChannels = new HashMap<>();
    private Map<String, EegIndexChannel> thetaChannels = new HashMap<>();
    private Map<String, EegIndexChannel> deltaChannels = new HashMap<>();

    /**
     * One-slot arrays because EegIndexChannel takes the source channel as an array. A slot stays
     * null when the selected device has no channel of that name, and refreshChannels then builds
     * nothing.
     */
    EegChannel[] eegChannelO1 = new EegChannel[1];
    EegChannel[] eegChannelO2 = new EegChannel[1];
    EegChannel[] eegChannelT3 = new EegChannel[1];
    EegChannel[] eegChannelT4 = new EegChannel[1];

    /**
     * Length of the analysis window in seconds and part of every cache key. The duration spinner
     * starts on its last entry, whose value in setDurationData is 10, so the listener sets the
     * same value on first layout.
     */
    private double windowDurationSeconds = 10.0D;

    /**
     * Views may only be changed on the UI thread, so the value is posted with runOnUiThread and
     * dropped when the fragment has no activity.
     */
    private IChannelData<Integer> batteryChannelCallback = new IChannelData<Integer>() {
        @Override
        public void received(@Nullable String device, @Nullable String name, @NotNull Integer[] data, double t0, double dT, @Nullable ChannelType chType, @NotNull ChannelCustomType chCustomType) {
            // Only the first sample of each batch is shown.
            final int battery = data[0];

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connection is checked when the posted block runs, not when the data
                        // arrived, so a reading that lands after a disconnect is not drawn.
                        if (WidgetEngine.isSelectedDevConnected())
                           mDevStateView.setProgress(battery);
                    }
                });
            }
        }
    };

    /**
     * Device events: errors are only logged, connect and disconnect update the indicator, a
     * snackbar and getSignal, powerValue refreshes battery and name, and electrode state is
     * ignored.
     */
    private IDevCallback devCb = new IDevCallback() {
        @Override
        public void error(DevWrap dev, Integer code, Exception exception, DevErrorType type) {
            Log.i("SignalError", type.toString() + ", " + exception.toString());
        }

        @Override
        public void state(DevWrap dev, boolean connected) {
            Log.i("Device State", connected ? "Connected" : "Disconnected");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevStateView.setConnectionState(connected ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);
                }
            });
            // Disconnect path: warn the user, stop fake-mode drawing by clearing getSignal,
            // refresh the signal state, then ask the device to connect again.
            if (!connected) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null)
                            Alert.snackError(getView(), "Device disconnected");
                    }
                });
                // With getSignal false, fake-mode ticks in UpdateBrainTask return before drawing.
                getSignal = false;
                updateSignal();
                // try to reconnect the lost device
                dev.connect(null);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null)
                            Alert.snackSuccess(getView(), "Device connected");
                    }
                });
                // Setting getSignal again lets fake-mode ticks draw random maps.
                getSignal = true;
                updateSignal();
            }
        }

        @Override
        public void powerValue(DevWrap dev, final int value) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevStateView.setProgress(value);
                    // The device name is refreshed with every power reading, so the indicator
                    // shows it even if setupViews ran before the name was known.
                    mDevStateView.setDevName(dev.getName());
                }
            });
        }

        @Override
        public void electrodeState(DevWrap dev, DevElState state) {

        }
    };

    /**
     * Rhythm shown on the map. The rhythm spinner writes it on the UI thread and the timer thread
     * reads it each tick; it starts as Alpha, the same rhythm as spinner entry 0.
     */
    private EegIndex currentEegIndex = EegIndex.Alpha;
    /**
     * Source of the fake-mode values drawn by UpdateBrainTask.
     */
    private Random randomRithmData = new Random();


    public MappingFragment() {

    }

    /**
     * Arguments are an empty Bundle, so the fragment carries no parameters.
     */
    public static MappingFragment newInstance() {
        MappingFragment fragment = new MappingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        mNeuroManager = new NeuroManager(getActivity(), Settings.Manager.Fake);

        // Settings is a singleton, so the manager chosen here is seen by all code that reads
        // Settings, including the isFake checks in this fragment. onResume repeats the choice.
        if (isDemoMode())
            Settings.getInstance().manager = Settings.Manager.Fake;
        else
            Settings.getInstance().manager = Settings.Manager.Real;

        // Runs once per onCreate, before any view exists; the callbacks touch views only through
        // posted blocks.
        setupChannels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mapping, container, false);

        setupViews(rootView);

        // Runs after setupViews so the views it may touch are already bound.
        updateSignal();

        return rootView;
    }

    /**
     * Registers the callbacks, then scans the device list for the entry whose address matches the
     * selected device and copies its O1, O2, T3 and T4 EEG channels into the one-slot arrays. A
     * channel the device lacks leaves its slot as it was.
     */
    private void setupChannels() {
        // Callbacks are registered here, once per onCreate. onPause removes them only in real
        // mode, onResume adds them back, and onDetach removes what is left.
        WidgetEngine.addDevCallback(devCb);
        WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");

        for (DevConf dev : WidgetEngine.getDevProcessList()) {
            if (dev.getAdr().equals(WidgetEngine.getSelectedDevAddress())) {
                // Looked up by channel type and name; a null result means the device does not
                // provide that electrode.
                ChannelWrap tmp = dev.getChannel(ChannelCustomType.EegChannel, "O1");
                if (tmp != null) {
                    eegChannelO1[0] = (EegChannel) tmp.getChannel();
                }
                tmp = dev.getChannel(ChannelCustomType.EegChannel, "O2");
                if (tmp != null) {
                    eegChannelO2[0] = (EegChannel) tmp.getChannel();
                }
                tmp = dev.getChannel(ChannelCustomType.EegChannel, "T3");
                if (tmp != null) {
                    eegChannelT3[0] = (EegChannel) tmp.getChannel();
                }
                tmp = dev.getChannel(ChannelCustomType.EegChannel, "T4");
                if (tmp != null) {
                    eegChannelT4[0] = (EegChannel) tmp.getChannel();
                }
            }
        }

        // Index channels cached in Settings read the device they were built for.
        if (!Objects.equals(Settings.getInstance().heatmapAddress, WidgetEngine.getSelectedDevAddress())) {
            // Objects.equals treats two null addresses as equal, so the cache is only cleared when
            // the address really changes, including from null to a value.
            Settings.getInstance().heatmapSaver.clear();
            Settings.getInstance().heatmapAddress = WidgetEngine.getSelectedDevAddress();
        }
        // Builds the index channels from whatever slots were filled above.
        refreshChannels();
    }



    // Index channels are cached in Settings by rhythm, electrode and window duration
    private void refreshChannels() {
        // Returning early leaves the previous maps in place, which are empty on first run, so
        // real-mode ticks draw nothing until all four electrodes exist.
        if ((eegChannelO1[0] == null) || (eegChannelO2[0] == null) || (eegChannelT3[0] == null) || (eegChannelT4[0] == null))
            return;

        // Each rhythm is built the same way: look up the key, create and store the channel only
        // when the key is absent, then read it back. With four rhythms and four electrodes a
        // duration adds at most 16 entries, and all of them pass the same last argument 0.95D.
        alphaChannels = new HashMap<>();
        // Keys join rhythm, electrode and duration. For example, "Alpha" + "T3" + 10.0 gives
        // "AlphaT310.0", and 5.0 gives "AlphaT35.0". Settings is a singleton, so an entry outlives
        // this fragment and is reused as is until another device is selected (setupChannels).
        if (!Settings.getInstance().heatmapSaver.containsKey("AlphaT3" + windowDurationSeconds)) {
            // The constructor takes the rhythm, the source channel array, the window length and
            // 0.95D; the cached channel keeps reading the array object passed here.
            Settings.getInstance().heatmapSaver.put("AlphaT3" + windowDurationSeconds, new EegIndexChannel(EegIndex.Alpha, eegChannelT3, windowDurationSeconds, 0.95D));
        }
        alphaChannels.put("T3", Settings.getInstance().heatmapSaver.get("AlphaT3" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("AlphaT4" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("AlphaT4" + windowDurationSeconds, new EegIndexChannel(EegIndex.Alpha, eegChannelT4, windowDurationSeconds, 0.95D));
        }
        alphaChannels.put("T4", Settings.getInstance().heatmapSaver.get("AlphaT4" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("AlphaO1" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("AlphaO1" + windowDurationSeconds, new EegIndexChannel(EegIndex.Alpha, eegChannelO1, windowDurationSeconds, 0.95D));
        }
        alphaChannels.put("O1", Settings.getInstance().heatmapSaver.get("AlphaO1" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("AlphaO2" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("AlphaO2" + windowDurationSeconds, new EegIndexChannel(EegIndex.Alpha, eegChannelO2, windowDurationSeconds, 0.95D));
        }
        alphaChannels.put("O2", Settings.getInstance().heatmapSaver.get("AlphaO2" + windowDurationSeconds));

        // Beta channels for the same four electrodes and the same window, cached under keys such
        // as "BetaO110.0".
        betaChannels = new HashMap<>();
        if (!Settings.getInstance().heatmapSaver.containsKey("BetaT3" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("BetaT3" + windowDurationSeconds, new EegIndexChannel(EegIndex.Beta, eegChannelT3, windowDurationSeconds, 0.95D));
        }
        betaChannels.put("T3", Settings.getInstance().heatmapSaver.get("BetaT3" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("BetaT4" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("BetaT4" + windowDurationSeconds, new EegIndexChannel(EegIndex.Beta, eegChannelT4, windowDurationSeconds, 0.95D));
        }
        betaChannels.put("T4", Settings.getInstance().heatmapSaver.get("BetaT4" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("BetaO1" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("BetaO1" + windowDurationSeconds, new EegIndexChannel(EegIndex.Beta, eegChannelO1, windowDurationSeconds, 0.95D));
        }
        betaChannels.put("O1", Settings.getInstance().heatmapSaver.get("BetaO1" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("BetaO2" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("BetaO2" + windowDurationSeconds, new EegIndexChannel(EegIndex.Beta, eegChannelO2, windowDurationSeconds, 0.95D));
        }
        betaChannels.put("O2", Settings.getInstance().heatmapSaver.get("BetaO2" + windowDurationSeconds));

        // Theta channels follow the same key pattern, for example "ThetaT45.0" for T4 with a
        // 5-second window.
        thetaChannels = new HashMap<>();
        if (!Settings.getInstance().heatmapSaver.containsKey("ThetaT3" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("ThetaT3" + windowDurationSeconds, new EegIndexChannel(EegIndex.Theta, eegChannelT3, windowDurationSeconds, 0.95D));
        }
        thetaChannels.put("T3", Settings.getInstance().heatmapSaver.get("ThetaT3" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("ThetaT4" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("ThetaT4" + windowDurationSeconds, new EegIndexChannel(EegIndex.Theta, eegChannelT4, windowDurationSeconds, 0.95D));
        }
        thetaChannels.put("T4", Settings.getInstance().heatmapSaver.get("ThetaT4" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("ThetaO1" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("ThetaO1" + windowDurationSeconds, new EegIndexChannel(EegIndex.Theta, eegChannelO1, windowDurationSeconds, 0.95D));
        }
        thetaChannels.put("O1", Settings.getInstance().heatmapSaver.get("ThetaO1" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("ThetaO2" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("ThetaO2" + windowDurationSeconds, new EegIndexChannel(EegIndex.Theta, eegChannelO2, windowDurationSeconds, 0.95D));
        }
        thetaChannels.put("O2", Settings.getInstance().heatmapSaver.get("ThetaO2" + windowDurationSeconds));

        // Delta channels complete the set; after this block all four maps have the entries T3, T4,
        // O1 and O2.
        deltaChannels = new HashMap<>();
        if (!Settings.getInstance().heatmapSaver.containsKey("DeltaT3" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("DeltaT3" + windowDurationSeconds, new EegIndexChannel(EegIndex.Delta, eegChannelT3, windowDurationSeconds, 0.95D));
        }
        deltaChannels.put("T3", Settings.getInstance().heatmapSaver.get("DeltaT3" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("DeltaT4" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("DeltaT4" + windowDurationSeconds, new EegIndexChannel(EegIndex.Delta, eegChannelT4, windowDurationSeconds, 0.95D));
        }
        deltaChannels.put("T4", Settings.getInstance().heatmapSaver.get("DeltaT4" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("DeltaO1" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("DeltaO1" + windowDurationSeconds, new EegIndexChannel(EegIndex.Delta, eegChannelO1, windowDurationSeconds, 0.95D));

        }
        deltaChannels.put("O1", Settings.getInstance().heatmapSaver.get("DeltaO1" + windowDurationSeconds));

        if (!Settings.getInstance().heatmapSaver.containsKey("DeltaO2" + windowDurationSeconds)) {
            Settings.getInstance().heatmapSaver.put("DeltaO2" + windowDurationSeconds, new EegIndexChannel(EegIndex.Delta, eegChannelO2, windowDurationSeconds, 0.95D));
        }
        deltaChannels.put("O2", Settings.getInstance().heatmapSaver.get("DeltaO2" + windowDurationSeconds));

    }

    // Takes the latest index value of each electrode, scaled by 1e6
    private BrainMapData createBMapData(Map<String, EegIndexChannel> eegIndexChannel) {
        // An electrode missing from the map or with no data yet gives 0. Otherwise one value is
        // read at index totalLength minus one; for example, a last value of 0.000012 becomes 12.0
        // after the scaling.
        double t3 = eegIndexChannel.get("T3") != null && eegIndexChannel.get("T3").totalLength() > 0 ? eegIndexChannel.get("T3").readData(eegIndexChannel.get("T3").totalLength() - 1, 1)[0] * 1000000.0D : 0.0D;
        double t4 = eegIndexChannel.get("T4") != null && eegIndexChannel.get("T4").totalLength() > 0 ? eegIndexChannel.get("T4").readData(eegIndexChannel.get("T4").totalLength() - 1, 1)[0] * 1000000.0D : 0.0D;
        double o1 = eegIndexChannel.get("O1") != null && eegIndexChannel.get("O1").totalLength() > 0 ? eegIndexChannel.get("O1").readData(eegIndexChannel.get("O1").totalLength() - 1, 1)[0] * 1000000.0D : 0.0D;
        double o2 = eegIndexChannel.get("O2") != null && eegIndexChannel.get("O2").totalLength() > 0 ? eegIndexChannel.get("O2").readData(eegIndexChannel.get("O2").totalLength() - 1, 1)[0] * 1000000.0D : 0.0D;

        // The constructor order is t3, t4, o1, o2, which differs from the order of the debug
        // labels.
        return new BrainMapData(t3, t4, o1, o2);
    }

    /**
     * Any running timer is cancelled first so two timers never draw at once. With no delay and a
     * 60 ms period the map is redrawn about 16 times a second; fixed-rate scheduling runs late
     * ticks in quick succession to catch up.
     */
    private void setupTimer() {

        if (updateBrainTimer != null)
            updateBrainTimer.cancel();
        updateBrainTimer = null;
        updateBrainTimer = new Timer();
        UpdateBrainTask updateBrainTask = new UpdateBrainTask();
        updateBrainTimer.scheduleAtFixedRate(updateBrainTask, 0, 60);
    }

    /**
     * Safe to call twice; the second call finds the timer already null.
     */
    private void stopTimer() {
        if (updateBrainTimer != null) {
            updateBrainTimer.cancel();
            updateBrainTimer = null;
        }
    }

    @Override
    protected void setupViews(View rootView) {
        super.setupViews(rootView);

        mBrainSurfaceView = rootView.findViewById(R.id.brain_surface_view);
        mDevStateView = rootView.findViewById(R.id.devStateView);
        // Initial state comes straight from WidgetEngine, because the callbacks only report later
        // changes.
        mDevStateView.setConnectionState(WidgetEngine.isSelectedDevConnected() ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);
        // Battery level is read only in real mode and only while the selected device is connected.
        if (!Settings.getInstance().isFake()) {
            if (WidgetEngine.isSelectedDevConnected()) {
                mDevStateView.setProgress(WidgetEngine.getSelectedDevPower());
            }
        }
        Spinner rithmSpinner = rootView.findViewById(R.id.rithm_spinner);
        final SpinnerAdapter rithmAdapter = setRithmData();
        rithmSpinner.setAdapter(rithmAdapter);

        // The listeners below use mRithmNameTextView and mUpBorder, which are looked up further
        // down in this method. The spinner reports its first selection only after layout, by which
        // time both are set.
        rithmSpinner.setSelection(0);
        rithmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentEegIndex = rithmAdapter.getRithmValue(position);
                mRithmNameTextView.setText(currentEegIndex.name());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner uvSpinner = rootView.findViewById(R.id.uV_brain_spinner);
        final SpinnerAdapter uvAdapter = setVoltageData();
        uvSpinner.setAdapter(uvAdapter);

        uvSpinner.setSelection(0);
        uvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item value becomes the scale's upper border, one of 20 to 2000 from
                // setVoltageData, and the item name becomes the label.
                mBrainSurfaceView.setUpBorder(uvAdapter.getItemValue(position));
                setUpBorderText(uvAdapter.getItemName(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner timeSpinner = rootView.findViewById(R.id.time_brain_spinner);
        final SpinnerAdapter durationAdapter = setDurationData();
        timeSpinner.setAdapter(durationAdapter);

        // Starts on the last duration entry, the longest window in setDurationData.
        timeSpinner.setSelection(durationAdapter.getCount() - 1);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Order matters: the timer is stopped before the maps are replaced and restarted
                // after, so no tick runs between the two steps. This listener also fires once
                // after layout, and setupTimer's cancel keeps onResume's timer from doubling it.
                windowDurationSeconds = durationAdapter.getItemValue(position);
                stopTimer();
                refreshChannels();
                setupTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRithmNameTextView = rootView.findViewById(R.id.rithm_name_text_view);
        mUpBorder = rootView.findViewById(R.id.up_boarder_text_view);

        mTVO1 = rootView.findViewById(R.id.textViewO1);
        mTVO2 = rootView.findViewById(R.id.textViewO2);
        mTVT3 = rootView.findViewById(R.id.textViewT3);
        mTVT4 = rootView.findViewById(R.id.textViewT4);
        LinearLayout dbgInfo = rootView.findViewById(R.id.debugInfoChannels);

        // INVISIBLE keeps the labels' space in the layout, so hiding them does not move the map.
        dbgInfo.setVisibility(Settings.getInstance().showDebugValueHeatMap ? View.VISIBLE : View.INVISIBLE);

        setupToolbar();
    }

    /**
     * Entries are matched by position, so R.array.rithm must hold at least four names in the order
     * Alpha, Beta, Theta, Delta.
     */
    private SpinnerAdapter setRithmData() {
        String[] mRithmArray = getResources().getStringArray(R.array.rithm);
        final List<SignalInfo> rithm = new ArrayList<>();
        rithm.add(new SignalInfo(mRithmArray[0], EegIndex.Alpha));
        rithm.add(new SignalInfo(mRithmArray[1], EegIndex.Beta));
        rithm.add(new SignalInfo(mRithmArray[2], EegIndex.Theta));
        rithm.add(new SignalInfo(mRithmArray[3], EegIndex.Delta));
        final SpinnerAdapter spinnerRithmAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item_layout, rithm);

        return spinnerRithmAdapter;
    }

    /**
     * R.array.voltage needs at least eight names; position 3, for example, pairs the fourth name
     * with an upper border of 100.
     */
    private SpinnerAdapter setVoltageData() {
        String[] mVoltageArray = getResources().getStringArray(R.array.voltage);
        final List<SignalInfo> voltage = new ArrayList<>();
        voltage.add(new SignalInfo(mVoltageArray[0], 20));
        voltage.add(new SignalInfo(mVoltageArray[1], 50));
        voltage.add(new SignalInfo(mVoltageArray[2], 70));
        voltage.add(new SignalInfo(mVoltageArray[3], 100));
        voltage.add(new SignalInfo(mVoltageArray[4], 200));
        voltage.add(new SignalInfo(mVoltageArray[5], 500));
        voltage.add(new SignalInfo(mVoltageArray[6], 1000));
        voltage.add(new SignalInfo(mVoltageArray[7], 2000));
        final SpinnerAdapter spinnerVoltageAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item_layout, voltage);

        return spinnerVoltageAdapter;
    }

    private SpinnerAdapter setDurationData() {
        String[] mTimeArray = getResources().getStringArray(R.array.duration);
        // Values pair with R.array.duration by index: entry 0 is 1 second and entry 5 is 10
        // seconds. The loop runs over the string array, so that array must not have more than six
        // entries.
        int[] mTimeVals = {1, 2, 3, 4, 5, 10};

        final List<SignalInfo> duration = new ArrayList<>();
        for (int i = 0; i < mTimeArray.length; i++)
            duration.add(new SignalInfo(mTimeArray[i], mTimeVals[i]));
        final SpinnerAdapter spinnerTimeAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item_layout, duration);

        return spinnerTimeAdapter;
    }

    /**
     * Runs from setupViews and again from onResume, because onPause hides the back button this
     * method shows.
     */
    private void setupToolbar() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView title = toolbar.findViewById(R.id.screen_title_textview);

        title.setText("Heatmap");

        ImageView back = toolbar.findViewById(R.id.back_from_heatmap);
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Back is delegated to the activity's own back handling, and only when the
                    // fragment is still attached.
                    getActivity().onBackPressed();
                }
            }
        });

        ConstraintLayout container = getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the container's current constraints, so applyTo changes only the top link
        // of fragment_layout, which is pinned under guideline30.
        constraintSet.clone(container);
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, R.id.guideline30, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(container);
    }

    private void setUpBorderText(String upBorderText) {
        mUpBorder.setText(upBorderText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // onPause removes the callbacks only in real mode and sets callbacksRemoved; this covers
        // the fake-mode case so they are not left registered after the fragment leaves.
        super.onDetach();
        // In fake mode onPause keeps the callbacks added in setupChannels.
        if (!callbacksRemoved) {
            WidgetEngine.removeDevCallback(devCb);
            WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
        }
    }

    @Override
    public void onPause() {
        // Stopped first so no tick posts a redraw while the fragment is going away.
        stopTimer();


        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ImageView back = toolbar.findViewById(R.id.back_from_heatmap);
            back.setVisibility(View.INVISIBLE);
        }

        // Only real mode releases the device: callbacks are removed, the flag is set for onResume,
        // and the signal is stopped, with the result only logged.
        if (!Settings.getInstance().isFake()) {
            WidgetEngine.removeDevCallback(devCb);
            WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
            callbacksRemoved = true;
            if (WidgetEngine.stopSignal()) {
                Log.i("Heatmap", "Signal stopped");
            } else {
                Log.i("Heatmap", "Signal not stopped");
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Repeated here because the mode may have changed while the fragment was paused, and the
        // timer reads Settings.isFake on every tick.
        if (isDemoMode())
            Settings.getInstance().manager = Settings.Manager.Fake;
        else
            Settings.getInstance().manager = Settings.Manager.Real;

        // The flag ensures callbacks are added back only if onPause removed them, so fake mode
        // does not register them twice.
        if (callbacksRemoved) {
            WidgetEngine.addDevCallback(devCb);
            WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
            callbacksRemoved = false;
        }
        // Restarts drawing, since onPause cancelled the timer.
        setupTimer();
        updateSignal();
        setupToolbar();
        super.onResume();
    }


    // Redraws the map for the selected rhythm; in fake mode with random values
    class UpdateBrainTask extends TimerTask {
        /**
         * Real mode draws from the map that matches currentEegIndex, and at most one of the four
         * checks passes. Fake mode draws only while getSignal is set, using four values in the
         * range 0 to just under 2001; a nextDouble of 0.5, for example, gives 1000.5.
         */
        @Override
        public void run() {
            if (!Settings.getInstance().isFake()) {

                if (alphaChannels != null && alphaChannels.size() > 0 && currentEegIndex == EegIndex.Alpha)
                    drawBrain(EegIndex.Alpha, createBMapData(alphaChannels));
                if (betaChannels != null && betaChannels.size() > 0 && currentEegIndex == EegIndex.Beta)
                    drawBrain(EegIndex.Beta, createBMapData(betaChannels));
                if (thetaChannels != null && thetaChannels.size() > 0 && currentEegIndex == EegIndex.Theta)
                    drawBrain(EegIndex.Theta, createBMapData(thetaChannels));
                if (deltaChannels != null && deltaChannels.size() > 0 && currentEegIndex == EegIndex.Delta)
                    drawBrain(EegIndex.Delta, createBMapData(deltaChannels));
            } else {

                if (!getSignal) {
                    return;
                }

                if (currentEegIndex == EegIndex.Alpha) {
                    BrainMapData alphaData = new BrainMapData(randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001);
                    drawBrain(EegIndex.Alpha, alphaData);
                }
                if (currentEegIndex == EegIndex.Beta) {
                    BrainMapData betaData = new BrainMapData(randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001);
                    drawBrain(EegIndex.Beta, betaData);
                }
                if (currentEegIndex == EegIndex.Theta) {
                    BrainMapData thetaData = new BrainMapData(randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001);
                    drawBrain(EegIndex.Theta, thetaData);
                }
                if (currentEegIndex == EegIndex.Delta) {
                    BrainMapData deltaData = new BrainMapData(randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001, randomRithmData.nextDouble() * 2001);
                    drawBrain(EegIndex.Delta, deltaData);
                }
            }
        }
    }

    private void drawBrain(EegIndex idx, BrainMapData mapData) {
        // Called from the timer thread, so all view changes are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Two decimals in the default locale, so 12.5 prints as "O1=12.50", and some
                // locales use a comma as the decimal mark.
                mTVO1.setText(String.format("O1=%.02f", mapData.o1));
                mTVO2.setText(String.format("O2=%.02f", mapData.o2));
                mTVT3.setText(String.format("T3=%.02f", mapData.t3));
                mTVT4.setText(String.format("T4=%.02f", mapData.t4));
                // The surface view gets the whole frame at once after the labels are set.
                mBrainSurfaceView.setRithm(mapData);
            }
        });
    }

}
