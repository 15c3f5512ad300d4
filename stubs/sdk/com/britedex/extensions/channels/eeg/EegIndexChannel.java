// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

import com.britedex.neurosdk.channels.SampleChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Strength of one rhythm: for each window of windowDurationSeconds, moved on by (1 - overlapCoeff)
 * of a window, the RMS amplitude in volts of the rhythm's band (a DFT of each electrode, averaged
 * over the electrodes). With an artifact channel, samples inside its zones are left out.
 */
public class EegIndexChannel extends SampleChannel<Double> {

	private final EegIndex mIndex;
	private final EegChannel[] mSources;
	private final EegArtifactChannel mArtifacts;
	private final int mWindow;
	private final int mStep;
	private final double mFrequency;
	private long mNext;

	public EegIndexChannel(EegIndex index, EegChannel[] channels) {
		this(index, channels, null, 8, 0.9);
	}

	public EegIndexChannel(EegIndex index, EegChannel[] channels, EegArtifactChannel artifacts) {
		this(index, channels, artifacts, 8, 0.9);
	}

	public EegIndexChannel(EegIndex index, EegChannel[] channels, double windowDurationSeconds, double overlapCoeff) {
		this(index, channels, null, windowDurationSeconds, overlapCoeff);
	}

	public EegIndexChannel(EegIndex index, EegChannel[] channels, EegArtifactChannel artifacts,
						   double windowDurationSeconds, double overlapCoeff) {
		super(Double.class, null, frequency(present(channels), windowDurationSeconds, overlapCoeff));
		EegChannel[] sources = present(channels);
		setInfo(sources.length > 0 ? sources[0].info() : null);
		mIndex = index;
		mSources = sources;
		mArtifacts = artifacts;
		mFrequency = sources.length > 0 ? sources[0].samplingFrequency() : 0;
		mWindow = (int) Math.max(2, Math.round(windowDurationSeconds * mFrequency));
		mStep = step(mWindow, overlapCoeff);
		mNext = Math.max(0, commonLength() - mWindow);
		for (EegChannel source : mSources) {
			source.dataLengthChanged.subscribe((sender, length) -> process());
		}
	}

	private static EegChannel[] present(EegChannel[] channels) {
		List<EegChannel> list = new ArrayList<>();
		for (EegChannel channel : channels) {
			if (channel != null) {
				list.add(channel);
			}
		}
		return list.toArray(new EegChannel[0]);
	}

	private static int step(int window, double overlapCoeff) {
		return (int) Math.max(1, Math.round(window * (1 - overlapCoeff)));
	}

	private static float frequency(EegChannel[] sources, double windowDurationSeconds, double overlapCoeff) {
		if (sources.length == 0) {
			return 0;
		}
		float sf = sources[0].samplingFrequency();
		return sf / step((int) Math.max(2, Math.round(windowDurationSeconds * sf)), overlapCoeff);
	}

	private long commonLength() {
		long length = mSources.length > 0 ? Long.MAX_VALUE : 0;
		for (EegChannel source : mSources) {
			length = Math.min(length, source.totalLength());
		}
		return length;
	}

	private synchronized void process() {
		List<Double> values = new ArrayList<>();
		for (long to = commonLength(); mNext + mWindow <= to; mNext += mStep) {
			values.add(bandAmplitude(mNext));
		}
		append(values.toArray(new Double[0]));
	}

	private double bandAmplitude(long from) {
		int first = (int) Math.round(mIndex.from * mWindow / mFrequency);
		int last = (int) Math.round(mIndex.to * mWindow / mFrequency) - 1;
		double sum = 0;
		for (EegChannel source : mSources) {
			double[] samples = readDoubles(source, from, mWindow);
			int kept = samples.length - leaveOutArtifacts(samples, from);
			double power = 0;
			for (double a : amplitudes(samples, mWindow, first, last)) {
				power += a * a / 2;
			}
			sum += kept > 0 ? Math.sqrt(power * mWindow / kept) : 0;
		}
		return sum / mSources.length;
	}

	/**
	 * Zeroes the samples that lie in an artifact zone and returns how many they were.
	 */
	private int leaveOutArtifacts(double[] samples, long from) {
		if (mArtifacts == null) {
			return 0;
		}
		int count = 0;
		for (ArtifactZone zone : mArtifacts.readData(0, mArtifacts.totalLength())) {
			long start = Math.max(from, Math.round(zone.Time * mFrequency));
			long end = Math.min(from + samples.length, Math.round((zone.Time + zone.Duration) * mFrequency));
			for (long i = start; i < end; i++) {
				samples[(int) (i - from)] = 0;
				count++;
			}
		}
		return count;
	}
}
