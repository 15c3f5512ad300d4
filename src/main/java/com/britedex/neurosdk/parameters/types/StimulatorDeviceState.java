/*
 * Holds two values of a three-value enum, a stimulator state and an MA state, set once by the
 * constructor and read back through accessors.
 */
package com.britedex.neurosdk.parameters.types;

/**
 * STimulator state information
 */
public final class StimulatorDeviceState {

	public enum State {
		NoParams,
		Disabled,
		Enabled,
	}

	private State mStimulatorState;
	private State mMAState;

	public StimulatorDeviceState(State stimulatorState, State maState) {
		mStimulatorState = stimulatorState;
		mMAState = maState;
	}

	public State stimulatorState() {
		return mStimulatorState;
	}

	public State maState() {
		return mMAState;
	}
}
