// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

/**
 * EEG rhythms and their frequency bands in Hz.
 */
public enum EegIndex {
	Alpha(8, 13),
	Beta(13, 30),
	Theta(4, 8),
	Delta(0.5, 4);

	final double from;
	final double to;

	EegIndex(double from, double to) {
		this.from = from;
		this.to = to;
	}
}
