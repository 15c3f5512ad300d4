// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.neurosdk.channels

/**
 * Describes one channel a device offers: its type, its name (the electrode for EEG) and index.
 */
interface ChannelInfo {
	val type: ChannelType
	val name: String
	val index: Long
}
