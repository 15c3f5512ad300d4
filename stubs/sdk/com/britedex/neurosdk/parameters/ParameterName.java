// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters;

public enum ParameterName {
	Name,
	State,
	Address,
	SerialNumber,
	HardwareFilterState,
	Gain,
	Offset,
	ExternalSwitchState,
	ADCInputState,
	AccelerometerSens,
	GyroscopeSens,
	SamplingFrequency,
	MotionAssistantParamPack,
	StimulatorParamPack,
}
