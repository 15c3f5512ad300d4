// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.ecg;

import com.britedex.neurosdk.Device;
import com.britedex.neurosdk.channels.ChannelInfo;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.neurosdk.channels.DeviceChannel;

/**
 * The ECG a device's signal channel carries, in volts.
 */
public class EcgChannel extends DeviceChannel<Double> {

	public EcgChannel(Device device) {
		this(device, null);
	}

	public EcgChannel(Device device, ChannelInfo info) {
		super(Double.class, device, ChannelType.Signal, info, Device.SIGNAL_FREQUENCY);
	}
}
