// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

/**
 * Whether the electrodes touch the skin, derived by the device from their resistance.
 */
public class ElectrodesStateChannel extends DeviceChannel<ElectrodeState> {

	public ElectrodesStateChannel(Device device) {
		super(ElectrodeState.class, device, ChannelType.ElectrodesState, null, 25);
	}
}
