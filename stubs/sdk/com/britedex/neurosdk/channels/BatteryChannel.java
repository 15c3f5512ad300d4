// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

public class BatteryChannel extends DeviceChannel<Integer> {

	public BatteryChannel(Device device) {
		super(Integer.class, device, ChannelType.Battery, null, 1);
	}
}
