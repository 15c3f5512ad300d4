/*
 * Shows a meditation screen whose percentage, level number and level text follow emotional-state
 * updates from a NeuroManager, which is either simulated in demo mode or fed by a real device
 * through WidgetEngine. onCreateView picks the fake or real manager in the shared Settings
 * singleton, builds the NeuroManager and lays out the views. onResume starts or stops the signal
 * through updateSignal and subscribes the callbacks, and onPause stops the updates and removes
 * those callbacks again. Device callbacks flip the inherited getSignal flag and call updateSignal,
 * which runs the start or stop call on a background thread guarded by startingSignal. EEG
 * callbacks keep a rolling sample window per channel in Settings.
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

import com.valdelin.demo.neuro_api.NeuroManager;
import com.valdelin.demo.ui.PercentAlphaView;
import com.valdelin.demo.utils.Settings;
import com.britedex.common.INotificationCallback;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.indicator.DevStateView;
import com.britedex.widget.notify.Alert;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.DevElState;
import com.britedex.widget.service.models.DevErrorType;
import com.britedex.widget.service.models.DevWrap;
import com.britedex.widget.service.models.IChannelData;
import com.britedex.widget.service.models.IDevCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MeditationFragment extends BaseFragment {
    private TextView mLevelNumberText, mPercentCount, mMeditationText, mPlaceholderText;
    private PercentAlphaView mLevelsImage;
    private DevStateView mDevStateView;
    /**
     * Percent shown on screen; it starts at 0 and is a fragment field, so a recreated view shows
     * the last value again.
     */
    private int progress = 0;
    /**
     * Current level, starting at 1 and incremented each time progress reaches 100;
     * setMeditationText only has text for levels 1 to 7.
     */
    private int level = 1;

    /**
     * Receives device events. It is registered only for the real manager in subscribeNotifiers and
     * removed in onPause, and every view change is posted through runOnUiThread.
     */
    private IDevCallback devCb = new IDevCallback() {
        @Override
        public void powerValue(DevWrap dev, int power) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reported power drives the battery indicator, and the device name is
                    // refreshed with it.
                    mDevStateView.setProgress(power);
                    mDevStateView.setDevName(dev.getName());
                }
            });
        }

        @Override
        public void error(DevWrap dev, Integer num, Exception err, DevErrorType typeErr) {
            // Errors are only logged and change neither the view nor getSignal.
            Log.i("SignalError", typeErr.toString() + ", " + err.toString());
        }

        @Override
        public void electrodeState(DevWrap dev, DevElState state) {
        }

        @Override
        public void state(DevWrap dev, boolean isOnline) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDevStateView.setConnectionState(isOnline ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);
                }
            });
            Log.i("Device State", isOnline ? "Connected" : "Disconnected");
            // On disconnect, getSignal is cleared so that updateSignal takes its stop branch, and
            // then the same device is asked to connect again.
            if (!isOnline) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getView() != null) {
                            Alert.snackError(getView(), "Device disconnected");
                        }
                    }
                });
                getSignal = false;
                updateSignal();
                dev.connect(null);
            }else{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getView() != null) {
                            Alert.snackSuccess(getView(), "Device connected");
                        }
                    }
                });
                // On reconnect, setting getSignal lets updateSignal restart the emotional updates.
                getSignal = true;
                updateSignal();
            }
        }
    };

    /**
     * True while a start or stop thread is running; updateSignal ignores any call made while it is
     * set, so an overlapping request is dropped rather than queued.
     */
    private boolean startingSignal = false;
    /**
     * Set once a real update reaches 100, so that 100% stays visible for one update before the
     * next update advances the level.
     */
    private boolean lastUpdate = false;

    public static MeditationFragment newInstance() {
        MeditationFragment fragment = new MeditationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meditation, container, false);
        // The choice is written to the shared Settings singleton, which NeuroManager,
        // subscribeNotifiers and the callbacks all read through isFake().
        if(isDemoMode()){
            Settings.getInstance().manager = Settings.Manager.Fake;
        }else{
            Settings.getInstance().manager = Settings.Manager.Real;
        }
        // A new NeuroManager is built each time the view is created, with the manager type chosen
        // just above.
        mNeuroManager = new NeuroManager(getActivity(), Settings.getInstance().manager);
        setupViews(rootView);
        return rootView;
    }

    /**
     * The brain-wave subscription is always added, while the O1, O2, T3 and T4 EEG channels, the
     * device callback and the battery channel are added only for the real manager. onResume calls
     * this on every resume and onPause removes the same set, so the two must stay in step.
     */
    private  void subscribeNotifiers(){
        mNeuroManager.updateBrainWaves.subscribe(new INotificationCallback<EmotionalState>() {
            @Override
            public void onNotify(Object o, EmotionalState waves) {
                updateBrainWaves(waves);
            }
        });
        if(!Settings.getInstance().isFake()) {
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O1");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O2");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T3");
            WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T4");
            WidgetEngine.addDevCallback(devCb);
            WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
        }
    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);
        mLevelNumberText = (TextView) v.findViewById(R.id.level_text);
        mPercentCount = (TextView) v.findViewById(R.id.percent_text);
        mLevelsImage = (PercentAlphaView) v.findViewById(R.id.meditation_image);
        mDevStateView = (DevStateView) v.findViewById(R.id.devStateView);
        // The initial connection state comes from the engine, and the battery level is filled in
        // only for a real device that is already connected.
        mDevStateView.setConnectionState(WidgetEngine.isSelectedDevConnected() ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);
        if(!Settings.getInstance().isFake()) {
            if(WidgetEngine.isSelectedDevConnected())
                mDevStateView.setProgress(WidgetEngine.getSelectedDevPower().intValue());
        }
        // Sets a target band of 77% of the screen height, and half the gap between that band and
        // the image's getDimensions().y becomes its bottom margin. For example, a 2000 px screen
        // gives 1540, and with y = 1000 the margin is (1540 - 1000) / 2 = 270. The margin turns
        // negative if y is larger than the band.
        double percent = 0.77; //value within 0 and 1. 0 means empty space and 1 means no space
        double red = getActivity().getResources().getDisplayMetrics().heightPixels * percent;
        double difference = red - mLevelsImage.getDimensions().y;
        int bottomMargin = (int) (0.5 * difference);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLevelsImage.getLayoutParams();

        params.bottomMargin = bottomMargin;
        mLevelsImage.setLayoutParams(params);
        setPercent(progress); // default 0
        setLevel(level); // default 1
        // mMeditationText has to be found before setMeditationText runs, because that method
        // writes to it.
        mMeditationText = (TextView) v.findViewById(R.id.meditation_text);
        mPlaceholderText = v.findViewById(R.id.meditationPlaceholderText);
        setMeditationText(level); // default 1

        setupToolbar();
    }

    /**
     * Reads getSignal, posts the matching stop or start icon to the UI thread, then starts or
     * stops the emotional updates on a daemon thread so the caller never blocks.
     */
    @Override
    protected void updateSignal(){
        if(!startingSignal) {
            if (getSignal) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStopButton.setImageResource(R.drawable.tabbar_stop);
                    }
                });
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startingSignal = true;
                        if(!mNeuroManager.startEmotionalUpdate()){
                            getSignal = false;
                            startingSignal = false;
                            // The user may have left the screen while the start was running.
                            if(getActivity() == null) return;
                            if(!WidgetEngine.isSelectedDevConnected()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getView() != null) {
                                            Alert.snackError(getView(), "Device disconnected, no signal");
                                        }
                                    }
                                });
                            }else{
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getView() != null) {
                                            Alert.snackWarning(getView(), "Device connected, no signal");
                                        }
                                    }
                                });
                            }
                            // startingSignal and getSignal were cleared first, so this nested call
                            // passes the guard, takes the stop branch and switches the button back
                            // to the start icon.
                            updateSignal();
                        }
                        startingSignal = false;
                    }
                });
                // A daemon thread does not keep the process alive if it is still waiting on the
                // manager.
                t.setDaemon(true);
                t.start();
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStopButton.setImageResource(R.drawable.tabbar_start);
                    }
                });
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startingSignal = true;
                        mNeuroManager.stopEmotionalUpdate();
                        startingSignal = false;
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        }
    }



    /**
     * Keeps a rolling window of the latest 2500 samples per channel, stored in
     * Settings.channelData under the channel name. The first chunk is placed at the end of a new
     * array and the earlier slots stay null. Each later chunk shifts the old samples left by its
     * length and fills the tail. A chunk longer than 2500 samples makes System.arraycopy throw.
     */
    private IChannelData<Double> eegChannelCallback = new IChannelData<Double>() {
        @Override
        public void received(@Nullable String deviceId, @Nullable String channel, @NotNull Double[] data, double start_x, double dx, @Nullable ChannelType channelType, @NotNull ChannelCustomType customType) {
            Double[] array = Settings.getInstance().channelData.get(channel);
            if (array == null) {
                array = new Double[2500];
                System.arraycopy(data, 0, array, array.length - data.length, data.length);
                Settings.getInstance().channelData.put(channel, array);
            }else{
                // With a 250-sample chunk, samples 250 to 2499 move to 0 to 2249, and the new data
                // then fills 2250 to 2499. An arraycopy within the same array behaves as if it
                // went through a temporary copy, so the overlap is handled.
                System.arraycopy(array, data.length, array, 0, array.length-data.length);
                System.arraycopy(data, 0, array, array.length-data.length, data.length);
                Settings.getInstance().channelData.put(channel, array);
            }
        }
    };

    private IChannelData<Integer> batteryChannelCallback = new IChannelData<Integer>() {
        @Override
        public void received(@Nullable String deviceId, @Nullable String channel, @NotNull Integer[] data, double start_x, double dx, @Nullable ChannelType channelType, @NotNull ChannelCustomType customType) {
            // Only the first sample of the chunk is used as the power value.
            final int power = data[0];
            // Skipped once the fragment is detached, since there is then no activity to post to.
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(WidgetEngine.isSelectedDevConnected())
                            mDevStateView.setProgress(power);
                    }
                });
            }
        }
    };

    /**
     * Shows the activity's toolbar with the meditation title, then re-anchors the top of
     * fragment_layout to the bottom of guideline30 in the activity's container layout.
     */
    private void setupToolbar(){
        Toolbar mToolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        ((TextView)mToolbar.findViewById(R.id.screen_title_textview)).setText(getResources().getString(R.string.meditation_title));

        ConstraintLayout constraintLayout = (ConstraintLayout) getActivity().findViewById(R.id.container);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, R.id.guideline30, ConstraintSet.BOTTOM, 0);

        constraintSet.applyTo(constraintLayout);

    }

    private void setMeditationText(int level) {
        // Levels outside 1 to 7 match no case, so the text stays as it was.
        switch (level){
            case 1:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l1));
                break;
            case 2:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l2));
                break;
            case 3:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l3));
                break;
            case 4:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l4));
                break;
            case 5:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l4)); // Passing level4 text since there is no text for level5
                break;
            case 6:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l6));
                break;
            case 7:
                mMeditationText.setText(getResources().getString(R.string.meditation_text_l7));
                break;
        }
    }

    public void updateBrainWaves(final EmotionalState waves) {
        // In fake mode the content of waves is ignored. Each notification adds 5, so after 20
        // calls progress shows 100%. The next call resets it to 0 and advances the level, for
        // example from 1 to 2.
        if(Settings.getInstance().isFake()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progress < 100) {
                        progress+=5;
                        setPercent(progress);
                        mPlaceholderText.setVisibility(View.INVISIBLE);
                    } else if(progress >= 100) {
                        progress = 0;
                        level++;
                        setPercent(progress);
                        setLevel(level);
                        setMeditationText(level);
                    }
                }
            });
        }else{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In real mode the percent is taken directly from waves.Meditation and is not
                    // clamped, so a value above 100 is shown as it is.
                    progress = waves.Meditation;
                    if(progress > 0){
                        mPlaceholderText.setVisibility(View.INVISIBLE);
                    }
                    // This level-up comes from the previous update that reached 100, and it
                    // happens before this update's percent is shown.
                    if(lastUpdate){
                        lastUpdate = false;
                        level++;
                        setMeditationText(level);
                        setLevel(level);
                    }
                    if(progress < 100) {
                        setPercent(progress);
                    }else if(progress >= 100){

                        lastUpdate = true;
                        setPercent(progress);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the image when the fragment leaves its activity.
        mLevelsImage.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stop call runs on a daemon thread so that pausing does not wait on the manager.
        // getSignal is left unchanged, so updateSignal in onResume restarts the updates if they
        // were running.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mNeuroManager.stopEmotionalUpdate();
            }
        });
        t.setDaemon(true);
        t.start();
        mNeuroManager.updateBrainWaves.unsubscribe();
        // The callbacks removed here mirror those added in subscribeNotifiers, including their
        // channel names.
        if(!Settings.getInstance().isFake()) {
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O1");
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O2");
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T3");
            WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T4");
            WidgetEngine.removeDevCallback(devCb);
            WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
        }
    }

    public void setPercent(int percent){
        // Updates both the text label and the image fill from the same value.
        mPercentCount.setText(percent+"%");
        mLevelsImage.setPercent(percent);
    }

    public void setLevel(int number) {
        mLevelNumberText.setText("Level "+number);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager choice is applied again on every resume, so the Settings singleton matches
        // this fragment's mode before updateSignal and subscribeNotifiers read it.
        if(isDemoMode()){
            Settings.getInstance().manager = Settings.Manager.Fake;
        }else{
            Settings.getInstance().manager = Settings.Manager.Real;
        }
        // updateSignal runs before subscribeNotifiers, so start or stop begins on a background
        // thread while the callbacks are being registered.
        updateSignal();
        subscribeNotifiers();
    }
}
