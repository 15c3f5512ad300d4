// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk;

import com.britedex.common.SubscribersNotifier;
import com.britedex.neurosdk.channels.ChannelInfo;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.neurosdk.channels.DeviceChannel;
import com.britedex.neurosdk.channels.ElectrodeState;
import com.britedex.neurosdk.parameters.Command;
import com.britedex.neurosdk.parameters.Parameter;
import com.britedex.neurosdk.parameters.ParameterName;
import com.britedex.neurosdk.parameters.types.DeviceState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simulated BrainBit headband. Connect and disconnect take effect on a worker thread and are
 * told through parameterChanged. While connected the device sends battery and connection data;
 * after StartSignal it sends a synthetic EEG of 250 Hz in volts on T3, T4, O1 and O2 (alpha,
 * beta, theta and delta rhythms of slowly changing strength, noise and an eye blink now and
 * then); after StartResist it sends the electrodes' resistance in ohms, settling as they touch
 * the skin.
 */
public class Device {

	public static final float SIGNAL_FREQUENCY = 250;
	private static final String[] ELECTRODES = {"T3", "T4", "O1", "O2"};
	private static final long TICK_MS = 40;

	public final SubscribersNotifier<ParameterName> parameterChanged = new SubscribersNotifier<>();

	private final Map<ParameterName, Object> mParams = new EnumMap<>(ParameterName.class);
	private final List<ChannelInfo> mInfos = new ArrayList<>();
	private final CopyOnWriteArrayList<DeviceChannel<?>> mChannels = new CopyOnWriteArrayList<>();
	private final Random mRandom = new Random();
	private volatile boolean mSignal;
	private volatile boolean mResist;
	private volatile Thread mWorker;
	private long mSample;
	private long mResistStart;
	private int mBattery = 90;

	Device(String name, String address, String serialNumber) {
		mParams.put(ParameterName.Name, name);
		mParams.put(ParameterName.Address, address);
		mParams.put(ParameterName.SerialNumber, serialNumber);
		mParams.put(ParameterName.State, DeviceState.Disconnected);
		for (int i = 0; i < ELECTRODES.length; i++) {
			mInfos.add(new Info(ChannelType.Signal, ELECTRODES[i], i));
			mInfos.add(new Info(ChannelType.Resistance, ELECTRODES[i], i));
		}
		mInfos.add(new Info(ChannelType.Battery, "Battery", 0));
		mInfos.add(new Info(ChannelType.ElectrodesState, "ElectrodesState", 0));
		mInfos.add(new Info(ChannelType.ConnectionStats, "ConnectionStats", 0));
	}

	public Object readParam(ParameterName name) {
		synchronized (mParams) {
			return mParams.get(name);
		}
	}

	public void setParam(ParameterName name, Object value) {
		if (name == ParameterName.Name || name == ParameterName.Address || name == ParameterName.SerialNumber
				|| name == ParameterName.State) {
			throw new UnsupportedOperationException(name + " is read only");
		}
		synchronized (mParams) {
			mParams.put(name, value);
		}
		parameterChanged.sendNotification(this, name);
	}

	public Parameter[] parameters() {
		return new Parameter[]{
				new Parameter(ParameterName.Name),
				new Parameter(ParameterName.State),
				new Parameter(ParameterName.Address),
				new Parameter(ParameterName.SerialNumber),
		};
	}

	public Command[] commands() {
		return new Command[]{Command.StartSignal, Command.StopSignal, Command.StartResist, Command.StopResist, Command.FindMe};
	}

	public ChannelInfo[] channels() {
		return mInfos.toArray(new ChannelInfo[0]);
	}

	public synchronized void connect() {
		if (mWorker == null) {
			mWorker = new Thread(this::run, "Device " + readParam(ParameterName.Address));
			mWorker.setDaemon(true);
			mWorker.start();
		}
	}

	public synchronized void disconnect() {
		Thread worker = mWorker;
		mWorker = null;
		if (worker != null) {
			worker.interrupt();
		}
	}

	@Override
	public void finalize() {
		disconnect();
	}

	public boolean execute(Command command) {
		if (readParam(ParameterName.State) != DeviceState.Connected) {
			return false;
		}
		switch (command) {
			case StartSignal:
				mSignal = true;
				return true;
			case StopSignal:
				mSignal = false;
				return true;
			case StartResist:
				mResistStart = System.currentTimeMillis();
				mResist = true;
				return true;
			case StopResist:
				mResist = false;
				return true;
			case FindMe:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The first channel info of a type, for the channels built without one.
	 */
	public ChannelInfo firstInfo(ChannelType type) {
		for (ChannelInfo info : mInfos) {
			if (info.getType() == type) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Lets a channel built on this device receive its samples.
	 */
	public void attach(DeviceChannel<?> channel) {
		mChannels.add(channel);
	}

	private void setState(DeviceState state) {
		synchronized (mParams) {
			mParams.put(ParameterName.State, state);
		}
		parameterChanged.sendNotification(this, ParameterName.State);
	}

	private void run() {
		Thread self = Thread.currentThread();
		try {
			// The connection comes up after a fixed 100 ms pause with no radio link behind it, so
			// nothing here can fail or drop the way a Bluetooth link to a real headband can; the
			// loop runs until disconnect() clears mWorker or the thread is interrupted.
			Thread.sleep(100);
			setState(DeviceState.Connected);
			long start = System.currentTimeMillis();
			long sent = 0;
			mSample = 0;
			while (mWorker == self) {
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed / 1000 >= sent) {
					sendSecond(sent++);
				}
				long due = elapsed * (long) SIGNAL_FREQUENCY / 1000;
				if (mSignal) {
					// The samples are computed from the wall clock instead of coming from
					// electrodes: each tick sends however many samples at 250 Hz are due since the
					// last tick, about 10 for a 40 ms tick.
					sendSignal((int) (due - mSample));
				}
				if (mResist) {
					sendResistance();
				}
				mSample = due;
				Thread.sleep(TICK_MS);
			}
		} catch (InterruptedException ignored) {
		} finally {
			mSignal = false;
			mResist = false;
			setState(DeviceState.Disconnected);
		}
	}

	private void sendSecond(long second) {
		if (second > 0 && second % 60 == 0 && mBattery > 5) {
			mBattery--;
		}
		deliver(ChannelType.Battery, "Battery", new Integer[]{mBattery});
		deliver(ChannelType.ConnectionStats, "ConnectionStats", new Integer[]{90 + mRandom.nextInt(11)});
	}

	private void sendSignal(int count) {
		if (count <= 0) {
			return;
		}
		for (int e = 0; e < ELECTRODES.length; e++) {
			Double[] values = new Double[count];
			for (int i = 0; i < count; i++) {
				values[i] = eeg(e, (mSample + i) / SIGNAL_FREQUENCY);
			}
			deliver(ChannelType.Signal, ELECTRODES[e], values);
		}
	}

	private void sendResistance() {
		double settle = Math.exp(-(System.currentTimeMillis() - mResistStart) / 3000.0);
		ElectrodeState worst = ElectrodeState.Normal;
		for (int e = 0; e < ELECTRODES.length; e++) {
			double ohm = 150000 + 80000 * e + 2500000 * settle * (e + 1) / 4 + mRandom.nextGaussian() * 5000;
			deliver(ChannelType.Resistance, ELECTRODES[e], new Double[]{ohm});
			ElectrodeState state = ohm > 1000000 ? ElectrodeState.Detached
					: ohm > 600000 ? ElectrodeState.HighResistance : ElectrodeState.Normal;
			if (state.ordinal() > worst.ordinal()) {
				worst = state;
			}
		}
		deliver(ChannelType.ElectrodesState, "ElectrodesState", new ElectrodeState[]{worst});
	}

	/**
	 * EEG of electrode e at time t in volts: alpha stronger on O1/O2, theta and delta on T3/T4,
	 * each rhythm waxing and waning over tens of seconds, plus noise and a blink every 12 s.
	 */
	private double eeg(int e, double t) {
		double occipital = e >= 2 ? 1.0 : 0.5;
		double alpha = 20e-6 * occipital * (1 + 0.6 * Math.sin(2 * Math.PI * t / 40 + e));
		double beta = 6e-6 * (1 + 0.5 * Math.sin(2 * Math.PI * t / 25 + e));
		double theta = 10e-6 * (1.5 - occipital) * (1 + 0.5 * Math.sin(2 * Math.PI * t / 55));
		double delta = 15e-6 * (1 + 0.4 * Math.sin(2 * Math.PI * t / 70 + e));
		double v = alpha * Math.sin(2 * Math.PI * 10 * t + e)
				+ beta * Math.sin(2 * Math.PI * 20 * t + 2 * e)
				+ theta * Math.sin(2 * Math.PI * 6 * t + 3 * e)
				+ delta * Math.sin(2 * Math.PI * 2 * t + e)
				+ 4e-6 * mRandom.nextGaussian();
		double blink = t % 12 - 6;
		if (e < 2 && blink >= 0 && blink < 0.3) {
			v += 150e-6 * Math.sin(Math.PI * blink / 0.3);
		}
		return v;
	}

	private void deliver(ChannelType type, String name, Object[] values) {
		for (DeviceChannel<?> channel : mChannels) {
			channel.receive(type, name, values);
		}
	}

	private static final class Info implements ChannelInfo {
		private final ChannelType mType;
		private final String mName;
		private final long mIndex;

		Info(ChannelType type, String name, long index) {
			mType = type;
			mName = name;
			mIndex = index;
		}

		@Override
		public ChannelType getType() {
			return mType;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getIndex() {
			return mIndex;
		}
	}
}
