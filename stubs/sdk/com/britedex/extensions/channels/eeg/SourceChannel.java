// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

public enum SourceChannel {
	T3,
	T4,
	O1,
	O2,
}
