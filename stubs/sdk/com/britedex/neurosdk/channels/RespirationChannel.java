// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

public class RespirationChannel extends DeviceChannel<Double> {

	public RespirationChannel(Device device) {
		super(Double.class, device, ChannelType.Respiration, null, 20);
	}
}
