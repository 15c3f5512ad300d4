// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

/**
 * Filters a signal channel can apply: the name gives the band and the sampling frequency.
 */
public enum Filter {
	BandStop_45_55Hz_SF250(50, 10, 250);

	final double center;
	final double width;
	final double frequency;

	Filter(double center, double width, double frequency) {
		this.center = center;
		this.width = width;
		this.frequency = frequency;
	}
}
