// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.ecg;

import com.britedex.neurosdk.channels.SampleChannel;

/**
 * Heart rate in beats per minute from each interval between two R peaks.
 */
public class HeartRateChannel extends SampleChannel<Integer> {

	public HeartRateChannel(RPeakChannel peaks) {
		super(Integer.class, peaks.info(), 0);
		peaks.dataLengthChanged.subscribe((sender, length) -> {
			if (length != null && length >= 2) {
				double[] t = readDoubles(peaks, length - 2, 2);
				append(new Integer[]{(int) Math.round(60 / (t[1] - t[0]))});
			}
		});
	}
}
