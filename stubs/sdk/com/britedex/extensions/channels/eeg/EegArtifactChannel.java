// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

import com.britedex.neurosdk.channels.SampleChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds stretches where an electrode's EEG exceeds 100 uV, in blocks of 0.1 s: a short one is a
 * blink, a long one only on T3/T4 is bruxism, any other is noise.
 */
public class EegArtifactChannel extends SampleChannel<ArtifactZone> {

	private static final double THRESHOLD = 100e-6;
	private static final SourceChannel[] NAMES = {SourceChannel.T3, SourceChannel.T4, SourceChannel.O1, SourceChannel.O2};

	private final EegChannel[] mSources;
	private final int mBlock;
	private final boolean[] mHit = new boolean[4];
	private long mDone;
	private long mZoneStart = -1;

	public EegArtifactChannel(EegChannel t3, EegChannel t4, EegChannel o1, EegChannel o2) {
		super(ArtifactZone.class, null, 0);
		mSources = new EegChannel[]{t3, t4, o1, o2};
		mBlock = Math.max(1, Math.round(t3.samplingFrequency() / 10));
		mDone = commonLength();
		for (EegChannel source : mSources) {
			source.dataLengthChanged.subscribe((sender, length) -> process());
		}
	}

	private long commonLength() {
		long length = Long.MAX_VALUE;
		for (EegChannel source : mSources) {
			length = Math.min(length, source.totalLength());
		}
		return length;
	}

	private synchronized void process() {
		long to = commonLength();
		List<ArtifactZone> zones = new ArrayList<>();
		for (; mDone + mBlock <= to; mDone += mBlock) {
			boolean any = false;
			for (int e = 0; e < mSources.length; e++) {
				for (double v : readDoubles(mSources[e], mDone, mBlock)) {
					if (Math.abs(v) > THRESHOLD) {
						mHit[e] = true;
						any = true;
						break;
					}
				}
			}
			if (any && mZoneStart < 0) {
				mZoneStart = mDone;
			} else if (!any && mZoneStart >= 0) {
				zones.add(zone(mZoneStart, mDone));
				mZoneStart = -1;
			}
		}
		append(zones.toArray(new ArtifactZone[0]));
	}

	private ArtifactZone zone(long from, long to) {
		double frequency = mSources[0].samplingFrequency();
		double duration = (to - from) / frequency;
		List<SourceChannel> channels = new ArrayList<>();
		for (int e = 0; e < mHit.length; e++) {
			if (mHit[e]) {
				channels.add(NAMES[e]);
			}
			mHit[e] = false;
		}
		boolean temporal = !channels.contains(SourceChannel.O1) && !channels.contains(SourceChannel.O2);
		ArtifactType type = duration <= 0.5 ? ArtifactType.Blink : temporal ? ArtifactType.Brux : ArtifactType.Noise;
		return new ArtifactZone(from / frequency, duration, type, channels.toArray(new SourceChannel[0]));
	}
}
