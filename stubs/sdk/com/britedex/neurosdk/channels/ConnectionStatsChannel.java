// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

public class ConnectionStatsChannel extends DeviceChannel<Integer> {

	public ConnectionStatsChannel(Device device) {
		super(Integer.class, device, ChannelType.ConnectionStats, null, 1);
	}
}
