// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

public enum ChannelType {
	Signal,
	MEMS,
	Orientation,
	Resistance,
	Respiration,
	Battery,
	ElectrodesState,
	ConnectionStats,
	Custom,
}
