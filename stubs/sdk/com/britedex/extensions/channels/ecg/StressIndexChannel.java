// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.ecg;

import com.britedex.neurosdk.channels.SampleChannel;

/**
 * Stress index from the last 20 intervals between R peaks: 1 / (2 x mean interval x spread of
 * the intervals), intervals in seconds; higher when the heart beats fast and evenly.
 */
public class StressIndexChannel extends SampleChannel<Double> {

	private static final int INTERVALS = 20;

	public StressIndexChannel(RPeakChannel peaks) {
		super(Double.class, peaks.info(), 0);
		peaks.dataLengthChanged.subscribe((sender, length) -> {
			if (length != null && length > INTERVALS) {
				double[] t = readDoubles(peaks, length - INTERVALS - 1, INTERVALS + 1);
				double sum = 0, min = Double.MAX_VALUE, max = 0;
				for (int i = 1; i < t.length; i++) {
					double rr = t[i] - t[i - 1];
					sum += rr;
					min = Math.min(min, rr);
					max = Math.max(max, rr);
				}
				if (max > min) {
					append(new Double[]{1 / (2 * sum / INTERVALS * (max - min))});
				}
			}
		});
	}
}
