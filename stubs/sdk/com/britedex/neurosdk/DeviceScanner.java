// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk;

import android.content.Context;

import com.britedex.common.SubscribersNotifier;
import com.britedex.neurosdk.parameters.ParameterName;

/**
 * Scans for the simulated headband: a scan reports it through deviceFound shortly after it
 * starts and ends when its time runs out or on stopScan, told through scanStateChanged.
 */
public class DeviceScanner {

	private static final Device HEADBAND = new Device("BrainBit", "D4:5E:A1:B2:00:01", "BB2018000001");
	private static final long FOUND_AFTER_MS = 300;

	public final SubscribersNotifier<Device> deviceFound = new SubscribersNotifier<>();
	public final SubscribersNotifier<Boolean> scanStateChanged = new SubscribersNotifier<>();

	private Thread mScan;

	public DeviceScanner(Context context) {
	}

	public synchronized void startScan(int timeoutMs) {
		stopScan();
		Thread scan = new Thread(() -> {
			scanStateChanged.sendNotification(this, true);
			try {
				Thread.sleep(Math.min(FOUND_AFTER_MS, timeoutMs));
				deviceFound.sendNotification(this, HEADBAND);
				Thread.sleep(Math.max(0, timeoutMs - FOUND_AFTER_MS));
			} catch (InterruptedException ignored) {
			}
			synchronized (this) {
				if (mScan == Thread.currentThread()) {
					mScan = null;
				}
			}
			scanStateChanged.sendNotification(this, false);
		}, "DeviceScanner");
		scan.setDaemon(true);
		mScan = scan;
		scan.start();
	}

	public synchronized void stopScan() {
		if (mScan != null) {
			mScan.interrupt();
			mScan = null;
		}
	}

	public Device findDeviceByAddress(String address) {
		return HEADBAND.readParam(ParameterName.Address).equals(address) ? HEADBAND : null;
	}
}
