// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters.types;

public enum Gain {
	Gain1,
	Gain2,
	Gain3,
	Gain4,
	Gain6,
	Gain8,
	Gain12,
}
