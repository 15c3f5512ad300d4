// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

import com.britedex.neurosdk.Device;
import com.britedex.neurosdk.channels.ChannelInfo;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.neurosdk.channels.DeviceChannel;

/**
 * The EEG of one electrode (the info's name) in volts.
 */
public class EegChannel extends DeviceChannel<Double> {

	public EegChannel(Device device, ChannelInfo info) {
		super(Double.class, device, ChannelType.Signal, info, Device.SIGNAL_FREQUENCY);
	}
}
