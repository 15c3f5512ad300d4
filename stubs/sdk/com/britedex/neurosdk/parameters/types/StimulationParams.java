// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters.types;

import java.util.Objects;

/**
 * Stimulator settings: amplitude (mA), pulse width (us), frequency (Hz) and stimulus duration (s).
 */
public final class StimulationParams {

	private int mAmplitude;
	private int mPulseWidth;
	private int mFrequency;
	private int mStimulusDuration;

	public StimulationParams(int amplitude, int pulseWidth, int frequency, int stimulusDuration) {
		mAmplitude = amplitude;
		mPulseWidth = pulseWidth;
		mFrequency = frequency;
		mStimulusDuration = stimulusDuration;
	}

	public int getAmplitude() { return mAmplitude; }
	public void setAmplitude(int v) { mAmplitude = v; }
	public int getPulseWidth() { return mPulseWidth; }
	public void setPulseWidth(int v) { mPulseWidth = v; }
	public int getFrequency() { return mFrequency; }
	public void setFrequency(int v) { mFrequency = v; }
	public int getStimulusDuration() { return mStimulusDuration; }
	public void setStimulusDuration(int v) { mStimulusDuration = v; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StimulationParams)) {
			return false;
		}
		StimulationParams p = (StimulationParams) o;
		return mAmplitude == p.mAmplitude && mPulseWidth == p.mPulseWidth && mFrequency == p.mFrequency && mStimulusDuration == p.mStimulusDuration;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mAmplitude, mPulseWidth, mFrequency, mStimulusDuration);
	}
}
