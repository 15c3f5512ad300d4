// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters;

/**
 * A parameter the device offers.
 */
public class Parameter {

	private final ParameterName mName;
	private final ParameterType mType;

	public Parameter(ParameterName name, ParameterType type) {
		mName = name;
		mType = type;
	}

	public ParameterName getName() {
		return mName;
	}

	public ParameterType getType() {
		return mType;
	}
}
