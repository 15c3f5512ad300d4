// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

/**
 * Electrode resistance in ohms, while the device runs its resistance measurement.
 */
public class ResistanceChannel extends DeviceChannel<Double> {

	public ResistanceChannel(Device device, ChannelInfo info) {
		super(Double.class, device, ChannelType.Resistance, info, 25);
	}
}
