// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

public enum ArtifactType {
	Blink,
	Brux,
	Noise,
	None,
}
