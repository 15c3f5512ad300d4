/*
 * Shows live emotional-state readings from an EEG headband on two child pages, a ring and
 * percentage bars. The readings come from a real device through WidgetEngine, or from a simulated
 * source in demo mode. On resume it sets the Real/Fake manager, starts a 300 ms polling timer,
 * applies getSignal through updateSignal, and subscribes the device, battery and EEG listeners;
 * onPause undoes each of these. Raw EEG samples go into per-channel rolling buffers in the
 * Settings singleton, while the timer polls the newest derived EmotionalState and pushes it to
 * both pages on the UI thread. The getSignal and startingSignal flags are shared with background
 * threads and decide whether updateSignal starts, stops or does nothing.
 */
package com.valdelin.demo;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valdelin.demo.neuro_api.NeuroManager;
import com.valdelin.demo.ui.BrainState;
import com.valdelin.demo.ui.StateMonitoringPageAdapter;
import com.valdelin.demo.utils.Settings;
import com.google.android.material.tabs.TabLayout;
import com.britedex.common.INotificationCallback;
import com.britedex.extensions.channels.eeg.EegChannel;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.extensions.channels.eeg.EmotionalStateChannel;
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

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StateMonitoringFragment extends BaseFragment {
    private static final String TAG = "BitBrainApp";
    private StateMonitoringPageAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Child pages keyed by tab name; insertion order becomes page order in the pager.
     */
    private Map<String, Fragment> mPageFragment;
    private StateMonitoringRingFragment mStateMonitoringRingFragment;
    private StateMonitoringPercentFragment mStateMonitoringPercentFragment;
    /**
     * Polls the emotional-state channel; it is recreated on every resume and cancelled on pause.
     */
    private Timer updateEmotionalTimer;



    /**
     * Device indicator showing connection state, battery level and device name.
     */
    private DevStateView mDevStateView;



    public StateMonitoringFragment() {
        // Required empty public constructor
    }

    /**
     * Overlay with raw state values, visible only when Settings.showDebugStateValue is set.
     */
    private TextView debugValue;

    /**
     * Number of state updates shown in the debug overlay; reset to 0 each time the view is
     * created, and incremented by both the timer task and the demo subscription.
     */
    private int countUpdate = 0;

    /**
     * Battery listener; values[0] is taken as the charge level, so each delivery must carry at
     * least one sample.
     */
    private IChannelData<Integer> batteryChannelCallback = new IChannelData<Integer>() {
        @Override
        public void received(@Nullable String devAddress, @Nullable String channelName, @NotNull final Integer[] values, double timeStamp, double duration, @Nullable ChannelType channelType, @NotNull ChannelCustomType channelCustomType) {
            final int battery = values[0];

            // The callback can arrive after the fragment is detached, when getActivity() returns
            // null, so the UI update is skipped then.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The connection is checked again when the UI thread runs this, so the
                        // level is only shown while the selected device is still connected.
                        if(WidgetEngine.isSelectedDevConnected()) {
                            mDevStateView.setProgress(battery);
                        }
                    }
                });
            }
        }
    };

    /**
     * Keeps a rolling window of the last 2500 raw samples per EEG channel in Settings.channelData,
     * keyed by channelName; one listener serves O1, O2, T3 and T4.
     */
    private IChannelData<Double> eegChannelCallback = new IChannelData<Double>() {
        @Override
        public void received(@Nullable String devAddress, @Nullable String channelName, @NotNull Double[] values, double timeStamp, double duration, @Nullable ChannelType channelType, @NotNull ChannelCustomType channelCustomType) {


                Double[] oldValues = Settings.getInstance().channelData.get(channelName);

                if (oldValues == null) {
                    // First batch goes to the tail: with 100 samples it fills indices 2400 to
                    // 2499, and 0 to 2399 stay null until later batches push data in. A batch
                    // longer than 2500 makes arraycopy throw.
                    Double[] newArray = new Double[2500];
                    System.arraycopy(values, 0, newArray, newArray.length - values.length, values.length);
                    Settings.getInstance().channelData.put(channelName, newArray);
                } else {
                    // shift the buffer left and append the new samples at its end
                    int left = oldValues.length - values.length;

                    // Example with 100 new samples: entries 100..2499 move to 0..2399, dropping
                    // the oldest 100, then the new samples fill 2400..2499. The batch must not be
                    // longer than the stored buffer.
                    System.arraycopy(oldValues, values.length, oldValues, 0, left);
                    System.arraycopy(values, 0, oldValues, left, values.length);

                    Settings.getInstance().channelData.put(channelName, oldValues);

                }

        }

    };

    /**
     * Device lifecycle listener, registered only in real mode. Its methods call getActivity()
     * without a null check, so it must be removed in onPause before the fragment detaches.
     */
    private IDevCallback devCb = new IDevCallback() {
        @Override
        public void error(DevWrap devWrap, Integer errorCode, Exception error, DevErrorType devErrorType) {
            Log.i("SignalError", String.format("%s, %s", devErrorType.toString(), error.toString()));
        }

        @Override
        public void powerValue(final DevWrap dev, final int level) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevStateView.setProgress(level);
                    mDevStateView.setDevName(dev.getName());
                }
            });
        }

        @Override
        public void state(DevWrap devWrap, final boolean isConnected) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevStateView.setConnectionState(isConnected ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);
                }
            });

            Log.i("Device State", isConnected ? "Connected" : "Disconnected");

            // On disconnect: tell the user, clear getSignal so updateSignal switches to the
            // stopped state, then ask the device to connect again.
            if (!isConnected) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            Alert.snackError(getView(), "Device disconnected");
                        }

                    }
                });

                getSignal = false;
                updateSignal();

                // Asks the same device to reconnect; a later state(true) call then takes the else
                // branch and restarts the signal.
                devWrap.connect(null);

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            Alert.snackSuccess(getView(), "Device connected");
                        }

                    }
                });

                // Reconnected: setting getSignal makes updateSignal start the signal again.
                getSignal = true;
                updateSignal();
            }
        }

        @Override
        public void electrodeState(DevWrap dev, DevElState state) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_monitoring, container, false);

        // Picks the data source before anything reads Settings.isFake(); onResume sets it again
        // each time the fragment returns.
        if (isDemoMode()) {
            Settings.getInstance().manager = Settings.Manager.Fake;
        } else {
            Settings.getInstance().manager = Settings.Manager.Real;
        }

        countUpdate = 0;

        // The NeuroManager is built with the Fake manager in both modes. Its start and stop calls
        // are made only in demo mode, but onPause unsubscribes its updateBrainWaves event in
        // either mode.
        mNeuroManager = new NeuroManager(getActivity(), Settings.Manager.Fake);
        setupViews(view);

        return view;
    }

    /**
     * Connects the data sources for the current mode. Real mode finds the DevConf for the selected
     * address and builds the EmotionalStateChannel that the timer reads, but only when all four
     * channels O1, O2, T3 and T4 exist. Demo mode forwards each simulated state to
     * updateBrainWaves. Called from onResume, and again after a successful signal start if no
     * emotion channel exists yet.
     */
    private void subscribeNotifiers() {
        if (!Settings.getInstance().isFake()) {

            EegChannel channelO1 = null;
            EegChannel channelO2 = null;
            EegChannel channelT3 = null;
            EegChannel channelT4 = null;
            for(DevConf conf: WidgetEngine.getDevProcessList()) {
                if (conf.getAdr().equals(WidgetEngine.getSelectedDevAddress())) {
                    ChannelWrap wrapO1 = conf.getChannel(ChannelCustomType.EegChannel, "O1");
                    if (wrapO1 != null) {
                        channelO1 = (EegChannel) wrapO1.getChannel();
                    }

                    ChannelWrap wrapO2 = conf.getChannel(ChannelCustomType.EegChannel, "O2");
                    if (wrapO2 != null) {
                        channelO2 = (EegChannel) wrapO2.getChannel();
                    }

                    ChannelWrap wrapT3 = conf.getChannel(ChannelCustomType.EegChannel, "T3");
                    if (wrapT3 != null) {
                        channelT3 = (EegChannel) wrapT3.getChannel();
                    }

                    ChannelWrap wrapT4 = conf.getChannel(ChannelCustomType.EegChannel, "T4");
                    if (wrapT4 != null) {
                        channelT4 = (EegChannel) wrapT4.getChannel();
                    }
                    // Only the first configuration whose address matches is used.
                    break;
                }
            }

            if (channelO1 != null && channelO2 != null && channelT3 != null && channelT4 != null) {
                // Argument order is T3, T4, O1, O2. If any channel is missing, emotionSaver keeps
                // whatever it held before, or stays null, and the timer finds nothing new.
                Settings.getInstance().emotionSaver = new EmotionalStateChannel(channelT3, channelT4, channelO1, channelO2);
            }
        } else {
            mNeuroManager.updateBrainWaves.subscribe(new INotificationCallback<EmotionalState>() {
                @Override
                public void onNotify(Object sender, final EmotionalState waves) {
                    countUpdate++;
                    updateBrainWaves(waves);
                }
            });

        }

        // Every add here is matched in onPause by a remove with the same type, listener and
        // channel name.
        if (!Settings.getInstance().isFake()) {
            WidgetEngine.addDevCallback(devCb);

            WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O1");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O2");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T3");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T4");
        }

    }


    /**
     * Restarts polling. Any running timer is cancelled first so only one task fires. The new task
     * runs at once and then every 300 ms on the timer's own thread.
     */
    private void setupTimer() {
        if (updateEmotionalTimer != null) {
            updateEmotionalTimer.cancel();
        }

        updateEmotionalTimer = null;

        updateEmotionalTimer = new java.util.Timer();
        StateMonitoringFragment.UpdateEmotionalTask updateTask = new StateMonitoringFragment.UpdateEmotionalTask();
        updateEmotionalTimer.scheduleAtFixedRate(updateTask, 0, 300);
    }

    /**
     * Skips a null timer, so a second call does nothing.
     */
    private void stopTimer() {
        if (updateEmotionalTimer != null) {
            updateEmotionalTimer.cancel();
            updateEmotionalTimer = null;

        }
    }

    /**
     * Reads only the newest EmotionalState: with totalLength 50 it reads one item at index 49.
     * Does nothing while the channel is missing or empty.
     */
    class UpdateEmotionalTask extends TimerTask {
        @Override
        public void run() {
            if (Settings.getInstance().emotionSaver != null && Settings.getInstance().emotionSaver.totalLength() > 0) {
                long lastIndex = Settings.getInstance().emotionSaver.totalLength() -1;
                EmotionalState state = Settings.getInstance().emotionSaver.readData(lastIndex , 1)[0];
                countUpdate++;
                // Runs on the Timer thread; updateBrainWaves moves the UI work to the main thread.
                updateBrainWaves(state);
            }

        }
    }



    /**
     * Binds the device indicator, debug overlay, pager and toolbar each time the view is created.
     */
    @Override
    protected void setupViews(View view){
        super.setupViews(view);
        mDevStateView = view.findViewById(R.id.devStateView);

        mDevStateView.setConnectionState(WidgetEngine.isSelectedDevConnected() ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);

        if (!Settings.getInstance().isFake()) {
            if(WidgetEngine.isSelectedDevConnected()) {
                // The engine's battery level is read only in real mode with a connected device.
                // Otherwise the indicator keeps its default until a powerValue or battery callback
                // arrives.
                mDevStateView.setProgress(WidgetEngine.getSelectedDevPower().intValue());
            }
        }

        debugValue = view.findViewById(R.id.debugEmotionalValue);

        if (Settings.getInstance().showDebugStateValue) {
            debugValue.setVisibility(View.VISIBLE);
        } else {
            debugValue.setVisibility(View.INVISIBLE);
        }

        // Child fragments and the page map are built once per fragment instance. On later view
        // creations mViewPager is already set, so the same child fragments are reused with a new
        // adapter.
        if (mViewPager == null) {
            mStateMonitoringRingFragment = new StateMonitoringRingFragment();
            mStateMonitoringPercentFragment = new StateMonitoringPercentFragment();

            mPageFragment = new LinkedHashMap<>();
            mPageFragment.put("Ring", mStateMonitoringRingFragment);
            mPageFragment.put("Percent", mStateMonitoringPercentFragment);

        }
        Log.d("mViewPager", "Create");
        mViewPager = view.findViewById(R.id.state_view_pager);
        // The child fragment manager ties the pages to this fragment's lifecycle.
        mPagerAdapter = new StateMonitoringPageAdapter(getChildFragmentManager(), mPageFragment);
        mViewPager.setAdapter(mPagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tabDots);
        // The dot tabs follow the pager; true makes them refresh when the adapter's contents
        // change.
        tabLayout.setupWithViewPager(mViewPager, true);

        setupToolbar();
    }




    /**
     * Applies getSignal to the device or simulator. While startingSignal is set, a background
     * start or stop is in progress and the call does nothing, so requests made then are dropped,
     * not queued. The button shows the stop icon while running and the start icon while stopped.
     */
    @Override
    protected void updateSignal() {
        if (!startingSignal) {
            if (getSignal) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStopButton.setImageResource(R.drawable.tabbar_stop);
                    }
                });

                if (Settings.getInstance().isFake()) {

                    mNeuroManager.startEmotionalUpdate();
                } else {

                    // WidgetEngine.startSignal() runs on a daemon background thread so the UI
                    // thread is not blocked while it works.
                    Thread startSignalThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set inside the thread, so an updateSignal call made
                            // before the thread starts running is not blocked.
                            startingSignal = true;
                            // On failure both flags are cleared. The user gets an error if the
                            // device is disconnected, or a warning if it is connected but gave no
                            // signal.
                            if (!WidgetEngine.startSignal()) {
                                getSignal = false;
                                startingSignal = false;
                                // The user may have left the screen while the start was running.
                                if (getActivity() == null) return;

                                if(!WidgetEngine.isSelectedDevConnected()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getView() != null) {
                                                Alert.snackError(getView(), "Device disconnected, no signal");
                                            }
                                        }
                                    });
                                }
                                else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getView() != null) {
                                                Alert.snackWarning(getView(), "Device connected, no signal");
                                            }
                                        }
                                    });
                                }

                                // getSignal is now false and startingSignal cleared, so this call
                                // takes the stop branch: the button returns to start and a stop
                                // runs on another thread.
                                updateSignal();
                            } else {
                                // On success, the emotion channel and listeners are set up if none
                                // was built yet.
                                if (Settings.getInstance().emotionSaver == null) {
                                    subscribeNotifiers();
                                }
                            }
                            // Reached after both outcomes; on failure the flag is already false.
                            startingSignal = false;
                        }
                    });
                    startSignalThread.setDaemon(true);
                    startSignalThread.start();

                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStopButton.setImageResource(R.drawable.tabbar_start);
                    }
                });

                if (Settings.getInstance().isFake()) {

                    mNeuroManager.stopEmotionalUpdate();
                } else {

                    Thread stopSignalThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // startingSignal also guards stops, so a start request is ignored
                            // until stopSignal returns.
                            startingSignal = true;
                            WidgetEngine.stopSignal();
                            startingSignal = false;
                        }
                    });
                    stopSignalThread.setDaemon(true);
                    stopSignalThread.start();

                }
            }
        }
    }

    /**
     * Demo-mode update: picks a random BrainState and four random values from 0 to 99 for the
     * percent page. The ring page gets the enum ordinal unchanged, without
     * convertBrainStateToNormal.
     */
    private void newState(){
        BrainState updatedState = BrainState.getRandomState();

        mStateMonitoringRingFragment.SetState(updatedState.ordinal());
        Random rand = new Random();
        EmotionalState state = new EmotionalState(updatedState.ordinal(), rand.nextInt(100), rand.nextInt(100), rand.nextInt(100), rand.nextInt(100));
        mStateMonitoringPercentFragment.SetStateProgress(state);
    }

    /**
     * Shows the activity toolbar with this screen's title and pins the top of fragment_layout to
     * the bottom of guideline30 in the activity's ConstraintLayout. The hosting activity must
     * contain all of these ids.
     */
    private void setupToolbar(){

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        toolbar.setVisibility(View.VISIBLE);
        TextView screenTitle = toolbar.findViewById(R.id.screen_title_textview);
        screenTitle.setText(getResources().getString(R.string.state_monitoring_title));


        ConstraintLayout mainLayout = getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning the current constraints first keeps every other constraint; only the top edge of
        // fragment_layout changes.
        constraintSet.clone(mainLayout);
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP,
                R.id.guideline30, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(mainLayout);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach(){
        super.onDetach();

        Settings.getInstance().onRealEmotionalStateChanged.unsubscribe();
    }

    /**
     * Reverses onResume: stops the signal, cancels the timer and removes every listener. In real
     * mode the stop runs on a background thread; in demo mode it goes through the simulator.
     * getSignal is left unchanged, so the next onResume restarts in the same state.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (!Settings.getInstance().isFake()) {
            // Unlike the stop in updateSignal, this one does not touch startingSignal.
            Thread stopSignalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    WidgetEngine.stopSignal();
                }
            });
            stopSignalThread.setDaemon(true);
            stopSignalThread.start();
            stopTimer();
        } else {

            mNeuroManager.stopEmotionalUpdate();
            stopTimer();
        }

        mNeuroManager.updateBrainWaves.unsubscribe();

        if (!Settings.getInstance().isFake()) {
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O1");
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O2");
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T3");
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T4");

            WidgetEngine.removeDevCallback(devCb);
            WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
        }

    }

    /**
     * Pushes one EmotionalState to both pages on the UI thread. Real mode writes the debug text,
     * converts State for the ring, passes the full state to the percent page and saves it in
     * Settings.mWaves for the pages to restore on resume. Demo mode ignores the argument and shows
     * a random state. Needs an attached activity, since getActivity() is used without a null
     * check.
     */
    public void updateBrainWaves(final EmotionalState waves) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Settings.getInstance().isFake()) {
                    debugValue.setText("Update: " + countUpdate + System.lineSeparator() +
                            "State: " + waves.State + System.lineSeparator() +
                            "Meditation: " + waves.Meditation + " Attention: " + waves.Attention + System.lineSeparator() +
                            "Stress: " + waves.Stress + " Relax: " + waves.Relax);

                    int normalState = convertBrainStateToNormal(waves.State);

                    mStateMonitoringRingFragment.SetState(normalState);
                    mStateMonitoringPercentFragment.SetStateProgress(waves);

                    Settings.getInstance().mWaves = waves;
                } else {

                    newState();
                }
            }
        });

    }

    /**
     * The mode is set first because updateSignal and subscribeNotifiers branch on
     * Settings.isFake(). The timer starts before the signal, but its task does nothing until
     * emotionSaver has data.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isDemoMode()) {
            Settings.getInstance().manager = Settings.Manager.Fake;
        } else {
            Settings.getInstance().manager = Settings.Manager.Real;
        }

        setupTimer();
        updateSignal();

        subscribeNotifiers();
    }

    /**
     * Maps the engine's state number to the index used by the ring views: 3 becomes 12 - 3 = 9, 0
     * becomes 11 - 0 = 11, and -2 becomes 11 + 2 = 13. Both 0 and 1 map to 11.
     * StateMonitoringRingFragment repeats this mapping, so the two must change together.
     */
    private int convertBrainStateToNormal(int neuroState) {
        if (neuroState > 0) {
            return 12 - neuroState;
        } else {
            return 11 - neuroState;
        }
    }

}
