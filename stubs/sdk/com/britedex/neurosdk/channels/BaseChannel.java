// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.common.SubscribersNotifier;

/**
 * A stream of samples addressed by absolute index; dataLengthChanged tells the new total length
 * after samples were appended.
 */
public abstract class BaseChannel<T> {

	public final SubscribersNotifier<Long> dataLengthChanged = new SubscribersNotifier<>();

	public abstract ChannelInfo info();

	/**
	 * Returns the samples at indices offset .. offset+length-1 that are still kept; a range
	 * outside the kept data gives a shorter or empty array.
	 */
	public abstract T[] readData(long offset, long length);

	public abstract long totalLength();

	public abstract float samplingFrequency();
}
