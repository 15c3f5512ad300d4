// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters;

/**
 * A parameter the device offers.
 */
public class Parameter {

	private final ParameterName mName;

	public Parameter(ParameterName name) {
		mName = name;
	}

	public ParameterName getName() {
		return mName;
	}
}
