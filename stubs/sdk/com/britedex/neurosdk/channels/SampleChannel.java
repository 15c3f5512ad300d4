// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import java.lang.reflect.Array;

/**
 * Keeps the newest samples of a channel in a ring and tells subscribers when samples arrive.
 * Base of the stand-in's channels.
 */
public abstract class SampleChannel<T> extends BaseChannel<T> {

	private static final int CAPACITY = 15000;

	private final Class<T> mType;
	private final Object[] mRing = new Object[CAPACITY];
	private long mTotal;
	private final float mFrequency;
	private ChannelInfo mInfo;

	protected SampleChannel(Class<T> type, ChannelInfo info, float frequency) {
		mType = type;
		mInfo = info;
		mFrequency = frequency;
	}

	protected void append(T[] values) {
		if (values.length == 0) {
			return;
		}
		long total;
		synchronized (mRing) {
			for (T v : values) {
				mRing[(int) (mTotal++ % CAPACITY)] = v;
			}
			total = mTotal;
		}
		dataLengthChanged.sendNotification(this, total);
	}

	@Override
	public ChannelInfo info() {
		return mInfo;
	}

	protected void setInfo(ChannelInfo info) {
		mInfo = info;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] readData(long offset, long length) {
		synchronized (mRing) {
			long from = Math.max(Math.max(offset, 0), mTotal - CAPACITY);
			long to = Math.min(mTotal, offset + length);
			T[] out = (T[]) Array.newInstance(mType, (int) Math.max(0, to - from));
			for (int i = 0; i < out.length; i++) {
				out[i] = (T) mRing[(int) ((from + i) % CAPACITY)];
			}
			return out;
		}
	}

	@Override
	public long totalLength() {
		synchronized (mRing) {
			return mTotal;
		}
	}

	@Override
	public float samplingFrequency() {
		return mFrequency;
	}

	/**
	 * Reads the samples of a Double channel as primitives, for the derived channels.
	 */
	public static double[] readDoubles(BaseChannel<Double> channel, long offset, long length) {
		Double[] data = channel.readData(offset, length);
		double[] out = new double[data == null ? 0 : data.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = data[i] == null ? 0 : data[i];
		}
		return out;
	}

	/**
	 * Amplitude of each frequency bin from first to last of the samples (a plain DFT).
	 */
	public static double[] amplitudes(double[] samples, int n, int first, int last) {
		double[] out = new double[Math.max(0, last - first + 1)];
		for (int k = first; k <= last; k++) {
			double re = 0, im = 0;
			for (int i = 0; i < samples.length; i++) {
				double a = 2 * Math.PI * k * i / n;
				re += samples[i] * Math.cos(a);
				im -= samples[i] * Math.sin(a);
			}
			out[k - first] = 2 * Math.hypot(re, im) / n;
		}
		return out;
	}

}
