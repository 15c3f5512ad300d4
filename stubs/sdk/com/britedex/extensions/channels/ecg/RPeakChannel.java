// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.ecg;

import com.britedex.neurosdk.channels.ElectrodeState;
import com.britedex.neurosdk.channels.ElectrodesStateChannel;
import com.britedex.neurosdk.channels.SampleChannel;
import com.britedex.neurosdk.channels.SignalChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Times in seconds of the R peaks of an ECG: local maxima above 60 % of the largest value of the
 * last 2 s, at least 0.3 s apart; none while the electrodes are off the skin.
 */
public class RPeakChannel extends SampleChannel<Double> {

	private final SignalChannel mSignal;
	private final ElectrodesStateChannel mElectrodes;
	private final double mFrequency;
	private long mDone;
	private long mLastPeak = Long.MIN_VALUE / 2;

	public RPeakChannel(SignalChannel signal) {
		this(signal, null);
	}

	public RPeakChannel(SignalChannel signal, ElectrodesStateChannel electrodes) {
		super(Double.class, signal.info(), 0);
		mSignal = signal;
		mElectrodes = electrodes;
		mFrequency = signal.samplingFrequency();
		mDone = signal.totalLength();
		signal.dataLengthChanged.subscribe((sender, length) -> process());
	}

	private synchronized void process() {
		long to = mSignal.totalLength() - 1;
		int history = (int) (2 * mFrequency);
		long from = Math.max(0, mDone - history);
		double[] x = readDoubles(mSignal, from, to + 1 - from);
		List<Double> peaks = new ArrayList<>();
		for (long i = Math.max(mDone, from + 1); i < to && x.length == to + 1 - from; i++) {
			int p = (int) (i - from);
			double max = 0;
			for (int j = Math.max(0, p - history); j <= p; j++) {
				max = Math.max(max, x[j]);
			}
			if (x[p] > 0.6 * max && x[p] >= x[p - 1] && x[p] > x[p + 1] && i - mLastPeak >= 0.3 * mFrequency && onSkin()) {
				peaks.add(i / mFrequency);
				mLastPeak = i;
			}
		}
		mDone = Math.max(mDone, to);
		append(peaks.toArray(new Double[0]));
	}

	private boolean onSkin() {
		long length = mElectrodes == null ? 0 : mElectrodes.totalLength();
		return length == 0 || mElectrodes.readData(length - 1, 1)[0] == ElectrodeState.Normal;
	}
}
