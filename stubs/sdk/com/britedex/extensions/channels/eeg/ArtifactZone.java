// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

/**
 * A stretch of EEG spoilt by an artifact: its start and duration in seconds of the signal, its
 * kind and the electrodes it touched.
 */
public class ArtifactZone {

	public final double Time;
	public final double Duration;
	public final ArtifactType Type;
	public final SourceChannel[] Channels;

	public ArtifactZone(double time, double duration, ArtifactType type, SourceChannel[] channels) {
		Time = time;
		Duration = duration;
		Type = type;
		Channels = channels;
	}
}
