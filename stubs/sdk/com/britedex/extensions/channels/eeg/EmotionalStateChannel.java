// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

import com.britedex.neurosdk.channels.SampleChannel;

/**
 * Emotional state once a second from the alpha, beta, theta and delta strength of the four
 * electrodes over the last 4 s: relax is alpha against beta, attention beta against alpha and
 * theta, stress beta against the slow rhythms, meditation theta against beta; State is attention
 * less relax on a scale of -12 to 12.
 */
public class EmotionalStateChannel extends SampleChannel<EmotionalState> {

	private final EegIndexChannel[] mIndexes = new EegIndexChannel[4];

	public EmotionalStateChannel(EegChannel t3, EegChannel t4, EegChannel o1, EegChannel o2) {
		super(EmotionalState.class, null, 1);
		EegChannel[] channels = {t3, t4, o1, o2};
		EegIndex[] rhythms = {EegIndex.Alpha, EegIndex.Beta, EegIndex.Theta, EegIndex.Delta};
		for (int i = 0; i < rhythms.length; i++) {
			mIndexes[i] = new EegIndexChannel(rhythms[i], channels, 4, 0.75);
		}
		mIndexes[3].dataLengthChanged.subscribe((sender, length) -> process());
	}

	private synchronized void process() {
		double[] v = new double[4];
		for (int i = 0; i < v.length; i++) {
			long length = mIndexes[i].totalLength();
			if (length == 0) {
				return;
			}
			v[i] = mIndexes[i].readData(length - 1, 1)[0];
		}
		double alpha = v[0], beta = v[1], theta = v[2], delta = v[3];
		int relax = percent(alpha, alpha + beta);
		int attention = percent(beta, alpha + beta + theta);
		int stress = percent(beta, beta + theta + delta);
		int meditation = percent(theta, theta + beta);
		int state = Math.max(-12, Math.min(12, Math.round((attention - relax) * 12 / 100f)));
		append(new EmotionalState[]{new EmotionalState(state, relax, attention, stress, meditation)});
	}

	private static int percent(double part, double whole) {
		return whole > 0 ? (int) Math.round(100 * part / whole) : 0;
	}
}
