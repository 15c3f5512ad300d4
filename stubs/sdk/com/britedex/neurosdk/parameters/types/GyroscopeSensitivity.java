// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters.types;

public enum GyroscopeSensitivity {
	Sens250Grad,
	Sens500Grad,
	Sens1000Grad,
	Sens2000Grad,
}
