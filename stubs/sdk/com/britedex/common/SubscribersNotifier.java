// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each notification to every subscriber on the sender's thread. Subscribers may
 * unsubscribe from inside their own callback.
 */
public class SubscribersNotifier<T> {

	private final CopyOnWriteArrayList<INotificationCallback<T>> mSubscribers = new CopyOnWriteArrayList<>();

	public void subscribe(INotificationCallback<T> callback) {
		if (callback != null) {
			mSubscribers.addIfAbsent(callback);
		}
	}

	public void unsubscribe(INotificationCallback<T> callback) {
		mSubscribers.remove(callback);
	}

	/**
	 * Removes all subscribers.
	 */
	public void unsubscribe() {
		mSubscribers.clear();
	}

	public void sendNotification(Object sender, T data) {
		for (INotificationCallback<T> callback : mSubscribers) {
			callback.onNotify(sender, data);
		}
	}
}
