/*
 * Shows four EEG channels (T3, T4, O1, O2) as scrolling signals or spectra, along with four index
 * readouts and the device's battery and connection state. Data comes from NeuroManager
 * notifications in fake mode or from WidgetEngine channel callbacks in real mode. onCreate
 * registers device, battery and real-mode channel callbacks and starts a 50 ms check timer;
 * onCreateView builds the painters; onResume re-adds what navigation or pausing removed and starts
 * a 200 ms index timer. Callbacks write into SignalView painters, mIndexValue and the Settings
 * singleton maps. The 50 ms task counts unchanged last samples and, after 400, triggers
 * restartSignal, which stops and restarts the WidgetEngine signal.
 */
package com.valdelin.demo;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.valdelin.demo.neuro_api.NeuroManager;
import com.valdelin.demo.signalpainter.IGraphPainter;
import com.valdelin.demo.signalpainter.SignalPainter;
import com.valdelin.demo.signalpainter.SpectrumPainter;
import com.valdelin.demo.ui.SpinnerAdapter;
import com.valdelin.demo.utils.Settings;
import com.britedex.common.INotificationCallback;
import com.britedex.extensions.channels.eeg.ArtifactZone;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignalMonitoringFragment extends BaseFragment {


	private static final String TAG = "BitBrainApp";

	/**
	 * Index readouts: UpdateIndexValue fills them with two-decimal index values in real mode, and
	 * the fake updateSignal fills them with random values from 0 to 100.
	 */
	private TextView
			mAlphaW,
			mBetaW,
			mDeltaW,
			mThetaW;

	private Button mSpectrumButton;
	private SignalView signalView;
	/**
	 * Runs the 50 ms task scheduled in onCreate and is cancelled in onDetach, after which this
	 * Timer cannot schedule again.
	 */
	private Timer logTimer = new Timer();
	/**
	 * When false, the 50 ms task only checks for stalled data and skips building the debug text.
	 * onPause and onDetach clear it and onResume sets it again.
	 */
	private boolean logOn = true;
	/**
	 * Holds the sample seen for each channel on the previous 50 ms tick. onCreate seeds it with 0
	 * for the four channels so the first comparison has a value.
	 */
	private Map<String,Double> tempLastData = new HashMap();
	/**
	 * One counter is shared by all four channels and any changed channel resets it, so it keeps
	 * rising only while every checked channel repeats its last sample.
	 */
	private int counterEqualsData = 0;

	/**
	 * Threshold of consecutive equal checks. The task makes four checks per 50 ms tick, so 400
	 * checks is 100 ticks, about five seconds with all channels frozen.
	 */
	private int maxCountEqualsData = 400;

	private DevStateView mDevStateView;

	private Spinner DurationSpinner, uUSpinner;
	private SpinnerAdapter durationAdapter;
	private TextView debugT3Value,debugT4Value,debugO1Value,debugO2Value;
	private LinearLayout debugValueLayout;


	private IChannelData<Integer> batteryChannelCallback = new IChannelData<Integer>() {
		@Override
		public void received(@Nullable String devName, @Nullable String el, @NotNull Integer[] values, double timestamp, double frequency, @Nullable ChannelType chType, @NotNull ChannelCustomType chCustomType) {
			// values[0] is taken as the battery percent. The view update is posted to the UI
			// thread and dropped if no selected device is connected when it runs.
			final int battery = values[0];
			if(getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (WidgetEngine.isSelectedDevConnected()) {
							mDevStateView.setProgress(battery);
						}
					}
				});
			}
		}
	};

	private IChannelData<Double> eegChannelCallback = new IChannelData<Double>() {
		@Override
		public void received(@Nullable String devName, @Nullable String el, @NotNull Double[] values,
		   double timestamp, double frequency, @Nullable ChannelType chType, @NotNull ChannelCustomType chCustomType) {
			// el selects the painter pair: startSignal keys both maps by T3, T4, O1 and O2, the
			// same names used for registration in createChannels.
			signalView.spectrums.get(el).setChannelData(values, timestamp);
			signalView.signals.get(el).setChannelData(values, timestamp);
			// Counts deliveries per channel for the debug text, while lastSignalData keeps the
			// newest sample so the 50 ms task can detect a stream that stops changing.
			Integer updates = Settings.getInstance().debugChannelUpdate.get(el);
			Settings.getInstance().debugChannelUpdate.put(el, updates + 1);
			Settings.getInstance().lastSignalData.put(el, values[values.length-1]);
		}
	};
	
	/**
	 * Periodic UpdateIndexValue timer. setupTimer replaces it and stopTimer cancels and clears it,
	 * so these methods keep at most one running.
	 */
	Timer updateIndexValueTimer = null;
	
	private IDevCallback devCb = new IDevCallback() {
		@Override
		public void error(final DevWrap dev, Integer code, Exception exception, DevErrorType errorType) {
			Log.i("SignalError", errorType.toString() + ", " +  exception.toString());
		}

		@Override
		public void state(final DevWrap dev, final boolean connected) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mDevStateView.setConnectionState(connected ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);
				}
			});

			Log.i("Device State (Signal)", connected ? "Connected" : "Disconnected");
						if(!connected) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if(getView() != null) {
											Alert.snackError(getView(), "Device disconnected");
										}
									}
								});
								// getSignal is set before updateSignal() so that call sees the new
								// state; connect is then called on the same device. Snackbars are
								// posted only while the fragment still has a view.
								getSignal = false;
								updateSignal();
								dev.connect(null);
						} else {
							getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if(getView() != null) {
											Alert.snackSuccess(getView(), "Device connected");
										}
									}
							});
							getSignal = true;
								Log.i("Signal devCb", "call updateSignal, getSignal = " + getSignal);
								updateSignal();
						}
		}

		@Override
		public void powerValue(final DevWrap dev, final int percent) {
			// Each power report also refreshes the shown device name.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mDevStateView.setProgress(percent);
					mDevStateView.setDevName(dev.getName());
				}
			});
		}

		@Override
		public void electrodeState(DevWrap dev, DevElState states) {}
	};

	/**
	 * Latest index per name, written on the callback thread and read on the UI thread by
	 * UpdateIndexValue.
	 */
	private Map <String, Double> mIndexValue = new HashMap<>();

	private IChannelData<Double> indexChannelCallback = new IChannelData<Double>() {
		@Override
		public void received(@Nullable String devName, @Nullable String el, @NotNull Double[] values, double timestamp, double frequency, @Nullable ChannelType chType, @NotNull ChannelCustomType chCustomType) {
			// Scales by 1000 and clamps negatives to 0: a raw 0.0425 becomes 42.5 and shows as
			// "42.50 ", while -0.01 becomes 0.
			double value = values[0] * 1000f;
			value = (value < 0) ? 0 : value;
			mIndexValue.put(el, value);
		}
	};


	private IChannelData<ArtifactZone> artifactZoneIChannelData = new IChannelData<ArtifactZone>() {
		@Override
		public void received(@Nullable String devName, @Nullable String el, @NotNull ArtifactZone[] values,
							 double timestamp, double frequency, @Nullable ChannelType chType, @NotNull ChannelCustomType chCustomType) {
			// The same artifact zones go to every signal painter; spectrum painters receive none.
			for(IGraphPainter signal : signalView.signals.values())
				signal.setArtifactData(values);
		}
	};

	/**
	 * Used only by the fake updateSignal, for random index values and for the time of the last
	 * index refresh, which limits those refreshes to one per 400 ms.
	 */
	Random randomForIndex = new Random();
	long prevTime = 0;

	/**
	 * The constructor body runs after field initializers, so isEmptyInitCalled starts true and
	 * onPause does not stop the WidgetEngine signal until goToProfile or goToSettings clears it.
	 */
	public SignalMonitoringFragment() {
		isEmptyInitCalled = true;
	}
	/**
	 * Attaches an empty Bundle so the fragment has an arguments object.
	 */
	public static SignalMonitoringFragment newInstance()
	{
		SignalMonitoringFragment fragment = new SignalMonitoringFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SignalView is created here rather than in onCreateView, so its painters survive view
		// re-creation.
		signalView = new SignalView();

		tempLastData.put("O1",0d);
		tempLastData.put("O2",0d);
		tempLastData.put("T3",0d);
		tempLastData.put("T4",0d);

		// Runs on the Timer's own thread, so every UI write is posted through runOnUiThread.
		TimerTask logTask = new TimerTask() {
			@Override
			public void run() {
				final String [] channels = new String[] {"T3","T4","O1","O2"};
				if(logOn){
					Collection<DevConf> devConfs = WidgetEngine.getDevProcessList();
					for (int i = 0; i < 4; i++) {
						// jj is a final copy of the name because the anonymous Runnable below
						// cannot read the changing loop index.
						final String jj = channels[i];
						// Stays "null" in the log when no started device is found or the first
						// started device has no EEG channel of this name.
						String showName = "null";
						// The first started device decides the shown channel name
						for(DevConf devConf: devConfs){
							if(devConf.isStarted()){
								ChannelWrap cw = devConf.getChannel(ChannelCustomType.EegChannel,channels[i]);
								if(cw != null)
									showName = cw.getChannel().info().getName();
								break;
							}
						}
						final String log = "Update " + channels[i] + ": " + Settings.getInstance().debugChannelUpdate.get(channels[i])+" Draw " +channels[i]+": "+Settings.getInstance().drawSignalUpdate.get(channels[i]) +" EegChannel = "+showName+
								System.lineSeparator()+"Last data:"+Settings.getInstance().lastSignalData.get(channels[i]);
						// Stall check: compares this channel's newest sample with the one saved on
						// the previous tick, then saves the newest for the next tick.
						checkSignalLife(tempLastData.get(channels[i]),Settings.getInstance().lastSignalData.get(channels[i]));
						tempLastData.put(channels[i],Settings.getInstance().lastSignalData.get(channels[i]));

						// The debug text is pushed to the screen only when showDebugSignalValue is
						// set; the text is still built whenever logOn is true.
						if((Settings.getInstance().showDebugSignalValue)){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switch (jj){
										case "T3": debugT3Value.setText(log);break;
										case "T4": debugT4Value.setText(log);break;
										case "O1": debugO1Value.setText(log);break;
										case "O2": debugO2Value.setText(log);break;
									}
								}
							});
						}
					}
				} else {
					// With logging off, the stall check keeps running, so a frozen stream is still
					// detected while paused.
					for (int i = 0; i < 4; i++) {
						checkSignalLife(tempLastData.get(channels[i]),Settings.getInstance().lastSignalData.get(channels[i]));
						tempLastData.put(channels[i],Settings.getInstance().lastSignalData.get(channels[i]));
					}
				}
			}
		};

		// Fixed rate: the first run is immediate, then every 50 ms.
		logTimer.scheduleAtFixedRate(logTask,0,50);

		getArguments();

		// NeuroManager is always built in fake mode; Settings.manager then records the actual
		// mode, which every isFake() call below reads.
		mNeuroManager = new NeuroManager(getActivity(), Settings.Manager.Fake);
		if(isDemoMode()) {
			Settings.getInstance().manager = Settings.Manager.Fake;
		}
		else
			Settings.getInstance().manager = Settings.Manager.Real;

		// Only real mode registers channel callbacks here; fake mode subscribes to NeuroManager in
		// onResume on each resume.
		if(! Settings.getInstance().isFake())
			createChannels();
		
			// Device and battery callbacks are registered in both modes, and onDetach removes them
			// in both modes.
			WidgetEngine.addDevCallback(devCb);

		WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
	}

	/**
	 * Fires onSignalRestart exactly when the count reaches maxCountEqualsData; further equal
	 * checks keep counting without firing again until a change resets the count to 0. With all
	 * four channels frozen, it fires on the 100th tick.
	 */
	private void checkSignalLife(double lastSignalData, double lastData){
		if(lastSignalData == lastData){
			counterEqualsData++;
			if(counterEqualsData == maxCountEqualsData){
				Log.d("GraphPainter","Equals data for "+counterEqualsData+" time");
				Settings.getInstance().onSignalRestart.sendNotification(this,counterEqualsData);
			}
		} else {
			counterEqualsData = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signal_monitoring, container, false);

		setupViews(view);

		// Builds painters only while the maps are empty, which happens once per fragment instance
		// because the maps live in the SignalView made in onCreate.
		if(signalView.spectrums.size() == 0 || signalView.signals.size() == 0){
				startSignal();
		}

		return view;
	}

	@Override
	protected void goToProfile() {
		// Removes callbacks and the index timer before leaving, and sets the flags so onResume
		// re-registers everything and the next onPause stops the WidgetEngine signal once.
		stopTimer();
		removeChannels();
		isEmptyInitCalled = false;
		needToCreateChannels = true;
		super.goToProfile();
	}

	@Override
	protected void goToSettings(){
		// Same teardown and flags as goToProfile.
		isEmptyInitCalled = false;
		needToCreateChannels = true;
		stopTimer();
		removeChannels();
		super.goToSettings();
	}

	@Override
	protected void setupViews(View view) 
	{
		super.setupViews(view);

		mSpectrumButton = view.findViewById(R.id.spectrum_button);
		mSpectrumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// DisplayThread.signal is static, so the signal or spectrum choice is shared by
				// every reader rather than kept per fragment.
				DisplayThread.signal = !DisplayThread.signal;

				if(!DisplayThread.signal)
					mSpectrumButton.setText(R.string.signal);
				else
					mSpectrumButton.setText(R.string.spectrum);
			}
		});

		mDevStateView = view.findViewById(R.id.devStateView);
		mDevStateView.setConnectionState(WidgetEngine.isSelectedDevConnected() ? DevStateView.ConnectionState.CONNECTED : DevStateView.ConnectionState.DISCONNECTED);

		// Power is read directly only in real mode with a connected device; otherwise the
		// indicator waits for the battery or powerValue callbacks.
		if(! Settings.getInstance().isFake() && WidgetEngine.isSelectedDevConnected())
		{
			int pow = WidgetEngine.getSelectedDevPower();
			mDevStateView.setProgress(pow);
		}

		mAlphaW = (TextView) view.findViewById(R.id.a_ind_percent);
		mBetaW = (TextView) view.findViewById(R.id.b_ind_percent);
		mDeltaW = (TextView) view.findViewById(R.id.c_ind_percent);
		mThetaW = (TextView) view.findViewById(R.id.d_ind_percent);

		uUSpinner = (Spinner) view.findViewById(R.id.uv_spinner);
		SpinnerAdapter uvAdapter = setVoltageData();
		uUSpinner.setAdapter(uvAdapter);
		// Index 3 selects the entry with value 100 as the initial amplitude.
		uUSpinner.setSelection(3);

		// GraphicsView draws from the same SignalView that the callbacks write to.
		GraphicsView graphicsView = new GraphicsView(this.getActivity(), signalView);

		LinearLayout root = (LinearLayout) view.findViewById(R.id.drawLayout);
		root.addView(graphicsView);


		uUSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// currentAmplitude is the value the fake updateSignal passes to randomizeSignal.
				signalView.currentAmplitude = uvAdapter.getItemValue(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		DurationSpinner = (Spinner) view.findViewById(R.id.delta_time_spinner);
		durationAdapter = setDurationData();
		DurationSpinner.setAdapter(durationAdapter);
		// Starts at the last entry, the one paired with value 10.
		DurationSpinner.setSelection(durationAdapter.getCount() - 1);

		DurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Converts seconds into painter sample counts at 250 per second in real mode and
				// 10 in fake mode, so the 10 entry gives 2500 or 100 samples.
				signalView.currentSamples = durationAdapter.getItemValue(position);
				if(Settings.getInstance().isFake()) {
					for (IGraphPainter signal : signalView.signals.values())
						signal.setSamplesCount(signalView.currentSamples * 10);
				} else {
					for (IGraphPainter signal : signalView.signals.values())
						signal.setSamplesCount(signalView.currentSamples * 250);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		debugT3Value = view.findViewById(R.id.debugT3Value);
		debugT4Value = view.findViewById(R.id.debugT4Value);
		debugO1Value = view.findViewById(R.id.debugO1Value);
		debugO2Value = view.findViewById(R.id.debugO2Value);
		debugValueLayout = view.findViewById(R.id.debugSignalValue);

		if((Settings.getInstance().showDebugSignalValue)){
			debugValueLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the debug block's space in the layout.
			debugValueLayout.setVisibility(View.INVISIBLE);
		}

		setupToolbar();
	}

	/**
	 * Sizes come from the display. On a 1080x2000 screen, indent is 20, spectrumWidth is min(1180,
	 * 1080) = 1080 and spectrumHeight is (1080 - 40) * 0.5 = 520. The spectra then split into 540
	 * px columns, with O1 and O2 on the top row and T3 and T4 below.
	 */
	private void  startSignal(){
		DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();

		Map<String, IGraphPainter> signalLayers = signalView.signals;
		Map<String, IGraphPainter> spectrumLayers = signalView.spectrums;
		int indent = (int)(0.01 * displaymetrics.heightPixels);

		int signalWidth = displaymetrics.widthPixels;

		int spectrumWidth = Math.min((int)(0.59 * displaymetrics.heightPixels), displaymetrics.widthPixels);
		int spectrumHeight = (int) ((spectrumWidth - 0.02 * displaymetrics.heightPixels) * 0.5);

		// Spectrums are laid out in a 2x2 grid
		Rect o1Rect = new Rect(0, indent, spectrumWidth / 2 - 1, indent + spectrumHeight - 1);
		Rect o2Rect = new Rect(spectrumWidth / 2, indent, spectrumWidth - 1, indent + spectrumHeight - 1);
		Rect t3Rect = new Rect(0, indent * 2 + spectrumHeight, spectrumWidth / 2 - 1, 2 * indent + 2 * spectrumHeight - 1);
		Rect t4Rect = new Rect(spectrumWidth / 2, indent * 2 + spectrumHeight, spectrumWidth - 1, 2 * indent + 2 * spectrumHeight - 1);

		// Signals are stacked one under another at full width
		int signalHeight = (int) ((0.59 * displaymetrics.heightPixels - 3 * indent - 0.05 * displaymetrics.heightPixels) * 0.25);
		// With the same 2000 px height, signalHeight is (1180 - 60 - 100) * 0.25 = 255, so the T3,
		// T4 and O1 bands start at y = 20, 295 and 570.
		Rect t3SignalRect = new Rect(0, indent, signalWidth - 1, indent + signalHeight - 1);
		signalLayers.put("T3", new SignalPainter(t3SignalRect, signalView.maxSamples,"T3", getActivity()));
		spectrumLayers.put("T3", new SpectrumPainter(t3Rect, signalView.maxSamples,"T3", getActivity()));

		Rect t4SignalRect = new Rect(0, 2 * indent + signalHeight, signalWidth - 1, 2 * indent + 2 * signalHeight - 1);
		signalLayers.put("T4", new SignalPainter(t4SignalRect, signalView.maxSamples,"T4", getActivity()));
		spectrumLayers.put("T4", new SpectrumPainter(t4Rect, signalView.maxSamples,"T4", getActivity()));

		Rect o1SignalRect = new Rect(0, 3 * indent + 2 * signalHeight, signalWidth - 1, 3 * indent + 3 * signalHeight - 1);
		signalLayers.put("O1", new SignalPainter(o1SignalRect, signalView.maxSamples,"O1", getActivity()));
		spectrumLayers.put("O1", new SpectrumPainter(o1Rect, signalView.maxSamples,"O1", getActivity()));

		// The O2 band starts at 845 and extends by a further 5% of the height, ending at 1199 in
		// the example.
		Rect o2SignalRect = new Rect(0, 4 * indent + 3 * signalHeight, signalWidth - 1,
				(int) (4 * indent + 4 * signalHeight + 0.05 * displaymetrics.heightPixels - 1)
		);
		signalLayers.put("O2", new SignalPainter(o2SignalRect, signalView.maxSamples,"O2", getActivity()));
		spectrumLayers.put("O2", new SpectrumPainter(o2Rect, signalView.maxSamples,"O2", getActivity()));
	}
	/**
	 * Set by goToProfile and goToSettings after they remove callbacks; onResume then re-adds the
	 * channel, device and battery callbacks and clears it.
	 */
	private boolean needToCreateChannels = false;
	/**
	 * When false, the next onPause stops the WidgetEngine signal and sets this back to true.
	 */
	private boolean isEmptyInitCalled = false;
	/**
	 * Fake mode subscribes to NeuroManager's updateSignal to redraw random data. Real mode
	 * registers one handler for all four index types, one EEG handler for the four electrodes and
	 * the artifact handler, and removeChannels mirrors these registrations.
	 */
	private void createChannels(){
		if(Settings.getInstance().isFake()) {
			mNeuroManager.updateSignal.subscribe(new INotificationCallback<Long>() {
				@Override
				public void onNotify(Object o, Long signalLength) {
					updateSignal(signalLength);
				}
			});
		} else {
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelAlphaArtifact, indexChannelCallback, "EegIndexAlpha");
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelBetaArtifact, indexChannelCallback, "EegIndexBeta");
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelThetaArtifact, indexChannelCallback, "EegIndexTheta");
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelDeltaArtifact, indexChannelCallback, "EegIndexDelta");

			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O1");
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O2");
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T3");
			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T4");

			WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannelArtifact, artifactZoneIChannelData, "Artifact");
		}
	}

	/**
	 * Cancels any earlier timer first, because a cancelled Timer cannot be rescheduled. A fresh
	 * timer then runs UpdateIndexValue immediately and every 200 ms after.
	 */
	private void setupTimer(){
		Timer tmpTimer = updateIndexValueTimer ;
		if(tmpTimer !=  null){
			tmpTimer.cancel();
		}

		updateIndexValueTimer = null;
		updateIndexValueTimer = new Timer();
		UpdateIndexValue updateIndexValue = new UpdateIndexValue();
		updateIndexValueTimer.scheduleAtFixedRate(updateIndexValue,0,200);
	}

	private void stopTimer(){
		Timer tmpTimer = updateIndexValueTimer ;
		if(tmpTimer !=  null){
			tmpTimer.cancel();
		}
		updateIndexValueTimer = null;
	}

	/**
	 * Copies the newest index values to the readouts on the UI thread; a readout keeps its old
	 * text until indexChannelCallback has stored a value under its key.
	 */
	class UpdateIndexValue extends TimerTask {
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mIndexValue.containsKey("EegIndexAlpha")) {
						mAlphaW.setText(String.format("%.02f ", mIndexValue.get("EegIndexAlpha")));
					}

					if(mIndexValue.containsKey("EegIndexBeta")) {
						mBetaW.setText(String.format("%.02f ", mIndexValue.get("EegIndexBeta")));
					}

					if(mIndexValue.containsKey("EegIndexTheta")) {
						mThetaW.setText(String.format("%.02f ", mIndexValue.get("EegIndexTheta")));
					}

					if(mIndexValue.containsKey("EegIndexDelta")) {
						mDeltaW.setText(String.format("%.02f ", mIndexValue.get("EegIndexDelta")));
					}
				}
			});
		}
	}

	/**
	 * Pairs the first eight voltage strings with amplitude values, so the string array needs at
	 * least eight entries; getItemValue returns the number for a position.
	 */
	private SpinnerAdapter setVoltageData(){

		String[] voltageStrings = getResources().getStringArray(R.array.voltage);

		List <SignalInfo> info = new ArrayList<>();
		info.add(new SignalInfo(voltageStrings[0], 20));
		info.add(new SignalInfo(voltageStrings[1], 50));
		info.add(new SignalInfo(voltageStrings[2], 70));
		info.add(new SignalInfo(voltageStrings[3], 100));
		info.add(new SignalInfo(voltageStrings[4], 200));
		info.add(new SignalInfo(voltageStrings[5], 500));
		info.add(new SignalInfo(voltageStrings[6], 1000));
		info.add(new SignalInfo(voltageStrings[7], 2000));

		return new SpinnerAdapter(getActivity(), R.layout.spinner_item_layout, info);
	}

	private SpinnerAdapter setDurationData(){
		String[] durationLines = getResources().getStringArray(R.array.duration);
		// Each duration string is paired with the value at the same index, so the string array may
		// hold at most six entries.
		int[] values = {1, 2, 3, 4, 5, 10};

		List<SignalInfo> durations = new ArrayList<>();

		for(int i = 0; i < durationLines.length; i++){
			durations.add(new SignalInfo(durationLines[i], values[i]));
		}

		SpinnerAdapter durationAdapter = new SpinnerAdapter(this.getActivity(), R.layout.spinner_item_layout, durations);

		return  durationAdapter;
	}

	/**
	 * Called from setupViews and again from onResume, because onPause hides the mini icon. It also
	 * pins fragment_layout's top to guideline30 in the activity's container.
	 */
	private void setupToolbar(){
		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		TextView screenTitle = (TextView)toolbar.findViewById(R.id.screen_title_textview);
		screenTitle.setText(getResources().getString(R.string.signal_monitoring_title));

		ImageView btn = (ImageView)toolbar.findViewById(R.id.minibrain_icon);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MappingFragment fragment = new MappingFragment();
				showScreen(fragment);
			}
		});

		ConstraintLayout layout = getActivity().findViewById(R.id.container);
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(layout);
		constraintSet.connect(R.id.fragment_layout, ConstraintSet.TOP, R.id.guideline30, ConstraintSet.BOTTOM, 0);
		constraintSet.applyTo(layout);

	}

	/**
	 * Reached through NeuroManager notifications and does nothing outside fake mode. Each call
	 * randomizes all eight painters at the chosen amplitude and counts one update per channel for
	 * the debug text.
	 */
	public void updateSignal(long signal){
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Fake only!
				if(Settings.getInstance().isFake()) {
					Map<String, IGraphPainter> signals = signalView.signals;
					Map<String, IGraphPainter> spectrums = signalView.spectrums;

					signals.get("T3").randomizeSignal(signalView.currentAmplitude);
					signals.get("T4").randomizeSignal(signalView.currentAmplitude);
					signals.get("O1").randomizeSignal(signalView.currentAmplitude);
					signals.get("O2").randomizeSignal(signalView.currentAmplitude);

					spectrums.get("T3").randomizeSignal(signalView.currentAmplitude);
					spectrums.get("T4").randomizeSignal(signalView.currentAmplitude);
					spectrums.get("O1").randomizeSignal(signalView.currentAmplitude);
					spectrums.get("O2").randomizeSignal(signalView.currentAmplitude);

					long time = System.currentTimeMillis();

					// Random index values refresh at most once per 400 ms; with calls 100 ms
					// apart, every fourth call updates them.
					if(time - prevTime >= 400){
						prevTime = time;

						mAlphaW.setText(String.format("%.02f ", randomForIndex.nextFloat() * 100));
						mBetaW.setText(String.format("%.02f ", randomForIndex.nextFloat() * 100));
						mThetaW.setText(String.format("%.02f ", randomForIndex.nextFloat() * 100));
						mDeltaW.setText(String.format("%.02f ", randomForIndex.nextFloat() * 100));
					}

					String[] channels = new String[] {"T3","T4","O1","O2"};
					for (int i = 0; i < 4; i++) {
						Integer updates = Settings.getInstance().debugChannelUpdate.get(channels[i]);
						Settings.getInstance().debugChannelUpdate.put(channels[i], updates + 1);
					}
				}
			}
		});
	}



	private void removeChannels(){
		// Each removal must use the same type, callback and name as its registration in
		// createChannels or onCreate.
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelAlphaArtifact, indexChannelCallback, "EegIndexAlpha");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelBetaArtifact, indexChannelCallback, "EegIndexBeta");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelThetaArtifact, indexChannelCallback, "EegIndexTheta");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelDeltaArtifact, indexChannelCallback, "EegIndexDelta");

		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O1");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "O2");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T3");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, eegChannelCallback, "T4");
		WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannelArtifact, artifactZoneIChannelData, "Artifact");

		WidgetEngine.removeDevCallback(devCb);

		WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		logOn = false;
		logTimer.cancel();

		//if Fake
		if(Settings.getInstance().isFake()){
			mNeuroManager.updateSignal.unsubscribe();
			mNeuroManager.stopSignal();
			// The callbacks added in onCreate are removed in both modes.
			WidgetEngine.removeDevCallback(devCb);
			WidgetEngine.removeChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");
		} else {
			//if real
			stopTimer();
			removeChannels();

			if(WidgetEngine.stopSignal())
				Log.i("Signal", "Signal stopped");
			else
				Log.i("Signal", "Signal not stopped");

		}

	}

	@Override
	public void onPause() {
		logOn = false;
		// Fake data stops on every pause, but the WidgetEngine signal stops only once after
		// navigation cleared isEmptyInitCalled.
		if(Settings.getInstance().isFake()) {
			mNeuroManager.updateSignal.unsubscribe();
			mNeuroManager.stopSignal();
		}
		if(!isEmptyInitCalled) {
			isEmptyInitCalled = true;
			WidgetEngine.stopSignal();
		}

		if (getActivity() != null) {
			Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
			ImageView btn = (ImageView) toolbar.findViewById(R.id.minibrain_icon);
			btn.setVisibility(View.INVISIBLE);
		}

		// Unsubscribed here and subscribed again in onResume, so restartSignal is tied to the
		// resumed state.
		Settings.getInstance().onSignalRestart.unsubscribe();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The mode is re-read on every resume, before any isFake() call below.
		if(isDemoMode()) {
			Settings.getInstance().manager = Settings.Manager.Fake;
		}
		else{
			Settings.getInstance().manager = Settings.Manager.Real;
		}

		Settings.getInstance().onSignalRestart.subscribe(restartSignal);

		logOn = true;

		if(needToCreateChannels){
			createChannels();
			needToCreateChannels = false;
			WidgetEngine.addDevCallback(devCb);

			WidgetEngine.addChannelDataCallback(ChannelType.Battery, batteryChannelCallback, "Battery");

		} else {
			// Fake mode re-subscribes on each resume because onPause unsubscribed it; real-mode
			// callbacks from onCreate stay registered.
			if(Settings.getInstance().isFake()) {
				createChannels();
			}
		}

		updateSignal();

		// Only real mode needs the index timer, since fake mode writes the indexes from
		// updateSignal.
		if(! Settings.getInstance().isFake())
			setupTimer();
		
		setupToolbar();
		super.onResume();
	}

	/**
	 * Set while a restart thread runs, so further stall notifications skip starting another one.
	 */
	boolean isRestartingSignal = false;

	/**
	 * Runs stop and then start on a separate daemon thread, off the notifying thread, and only
	 * while getSignal is true (devCb sets it on connect and clears it on disconnect). Being a
	 * daemon thread, it does not keep the process alive.
	 */
	private INotificationCallback<Integer> restartSignal = new INotificationCallback<Integer>() {

		@Override
		public void onNotify(Object sender, Integer data) {
			if(getSignal) {
				if(!isRestartingSignal) {
					Thread threadRestart = new Thread(new Runnable() {
						@Override
						public void run() {
							isRestartingSignal = true;
							WidgetEngine.stopSignal();
							WidgetEngine.startSignal();
							isRestartingSignal = false;
						}
					});
					threadRestart.setDaemon(true);
					threadRestart.start();
				}
			}
		}
	};
}
