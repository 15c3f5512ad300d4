// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

public class MEMSChannel extends DeviceChannel<Double> {

	public MEMSChannel(Device device) {
		super(Double.class, device, ChannelType.MEMS, null, 100);
	}
}
