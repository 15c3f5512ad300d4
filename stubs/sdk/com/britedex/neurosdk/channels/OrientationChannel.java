// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

public class OrientationChannel extends DeviceChannel<Double> {

	public OrientationChannel(Device device) {
		super(Double.class, device, ChannelType.Orientation, null, 100);
	}
}
