// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters.types;

public enum DeviceState {
	Connected,
	Disconnected,
}
