// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters;

public enum Command {
	StartSignal,
	StopSignal,
	StartMEMS,
	StopMEMS,
	StartResist,
	StopResist,
	StartRespiration,
	StopRespiration,
	EnableMotionAssistant,
	FindMe,
}
