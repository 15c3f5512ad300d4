// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.parameters.types;

import java.util.Objects;

/**
 * Motion assistant settings: the gyroscope angles that start and stop a stimulation, the limb
 * and the minimal pause between two.
 */
public final class MotionAssistantParams {

	private int mGyroStartAngle;
	private int mGyroStopAngle;
	private MotionAssistantLimb mLimb;
	private int mMinPause;

	public MotionAssistantParams(int gyroStartAngle, int gyroStopAngle, MotionAssistantLimb limb, int minPause) {
		mGyroStartAngle = gyroStartAngle;
		mGyroStopAngle = gyroStopAngle;
		mLimb = limb;
		mMinPause = minPause;
	}

	public int getGyroStartAngle() { return mGyroStartAngle; }
	public void setGyroStartAngle(int v) { mGyroStartAngle = v; }
	public int getGyroStopAngle() { return mGyroStopAngle; }
	public void setGyroStopAngle(int v) { mGyroStopAngle = v; }
	public MotionAssistantLimb getLimb() { return mLimb; }
	public void setLimb(MotionAssistantLimb v) { mLimb = v; }
	public int getMinPause() { return mMinPause; }
	public void setMinPause(int v) { mMinPause = v; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MotionAssistantParams)) {
			return false;
		}
		MotionAssistantParams p = (MotionAssistantParams) o;
		return mGyroStartAngle == p.mGyroStartAngle && mGyroStopAngle == p.mGyroStopAngle && mLimb == p.mLimb && mMinPause == p.mMinPause;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mGyroStartAngle, mGyroStopAngle, mLimb, mMinPause);
	}
}
