// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.common;

/**
 * Receives one notification of a SubscribersNotifier.
 */
public interface INotificationCallback<T> {

	void onNotify(Object sender, T param);
}
