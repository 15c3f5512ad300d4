// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

/**
 * Amplitude spectrum of a signal: the newest 2 s of a requested range of signal samples through a
 * DFT, in bins of hzPerSpectrumSample() Hz. Its length is that of the signal.
 */
public class SpectrumChannel extends BaseChannel<Double> {

	private static final double WINDOW_SECONDS = 2;

	private final BaseChannel<Double> mSource;

	public SpectrumChannel(BaseChannel<Double> source) {
		mSource = source;
		mSource.dataLengthChanged.subscribe((sender, length) -> dataLengthChanged.sendNotification(this, length));
	}

	private int window() {
		return (int) Math.max(2, Math.round(mSource.samplingFrequency() * WINDOW_SECONDS));
	}

	public double hzPerSpectrumSample() {
		return mSource.samplingFrequency() / (double) window();
	}

	/**
	 * Spectrum of the signal samples offset .. offset+length-1 (of their newest window when the
	 * range is longer, zero padded when shorter); empty when none of them exist yet.
	 */
	public double[] readFast(long offset, long length) {
		int n = window();
		long to = Math.min(offset + length, mSource.totalLength());
		long from = Math.max(Math.max(offset, 0), to - n);
		if (to <= from) {
			return new double[0];
		}
		return SampleChannel.amplitudes(SampleChannel.readDoubles(mSource, from, to - from), n, 0, n / 2 - 1);
	}

	@Override
	public Double[] readData(long offset, long length) {
		double[] spectrum = readFast(offset, length);
		Double[] out = new Double[spectrum.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = spectrum[i];
		}
		return out;
	}

	@Override
	public ChannelInfo info() {
		return mSource.info();
	}

	@Override
	public long totalLength() {
		return mSource.totalLength();
	}

	@Override
	public float samplingFrequency() {
		return mSource.samplingFrequency();
	}
}
