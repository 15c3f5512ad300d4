// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

/**
 * The raw signal of one electrode in volts at 250 Hz, optionally through band-stop filters
 * (one biquad notch each).
 */
public class SignalChannel extends DeviceChannel<Double> {

	private final Filter[] mFilters;
	private final double[][] mState;

	public SignalChannel(Device device) {
		this(device, new Filter[0], null);
	}

	public SignalChannel(Device device, ChannelInfo info) {
		this(device, new Filter[0], info);
	}

	public SignalChannel(Device device, Filter[] filters, ChannelInfo info) {
		super(Double.class, device, ChannelType.Signal, info, Device.SIGNAL_FREQUENCY);
		mFilters = filters != null ? filters : new Filter[0];
		mState = new double[mFilters.length][4];
	}

	@Override
	protected Double[] filter(Double[] values) {
		Double[] out = values.clone();
		for (int f = 0; f < mFilters.length; f++) {
			Filter filter = mFilters[f];
			double w = 2 * Math.PI * filter.center / filter.frequency;
			double alpha = Math.sin(w) * Math.sinh(Math.log(2) / 2 * (filter.width / filter.center) * w / Math.sin(w));
			double a0 = 1 + alpha, b1 = -2 * Math.cos(w), a2 = 1 - alpha;
			double[] s = mState[f];
			for (int i = 0; i < out.length; i++) {
				double x = out[i];
				double y = (x + b1 * s[0] + s[1] - b1 * s[2] - a2 * s[3]) / a0;
				s[1] = s[0];
				s[0] = x;
				s[3] = s[2];
				s[2] = y;
				out[i] = y;
			}
		}
		return out;
	}
}
