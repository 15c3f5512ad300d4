// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels;

import com.britedex.neurosdk.Device;

/**
 * A channel fed by the device with the samples of one of its channel infos (type and name).
 */
public class DeviceChannel<T> extends SampleChannel<T> {

	private final ChannelType mType;

	public DeviceChannel(Class<T> type, Device device, ChannelType channelType, ChannelInfo info, float frequency) {
		super(type, info != null ? info : (device != null ? device.firstInfo(channelType) : null), frequency);
		mType = channelType;
		if (device != null) {
			device.attach(this);
		}
	}

	/**
	 * Called by the device with new samples of one channel; keeps those of this channel.
	 */
	@SuppressWarnings("unchecked")
	public void receive(ChannelType type, String name, Object[] values) {
		ChannelInfo info = info();
		if (type == mType && info != null && info.getName().equals(name)) {
			append(filter((T[]) values));
		}
	}

	protected T[] filter(T[] values) {
		return values;
	}
}
