// Stand-in for the device SDK: written from the project's calls, it simulates a BrainBit headband.
package com.britedex.extensions.channels.eeg;

/**
 * Emotional state: State from -12 (deep relaxation) to 12 (strong excitement), and the relax,
 * attention, stress and meditation levels in percent.
 */
public class EmotionalState {

	public final int State;
	public final int Relax;
	public final int Attention;
	public final int Stress;
	public final int Meditation;

	public EmotionalState(int state, int relax, int attention, int stress, int meditation) {
		State = state;
		Relax = relax;
		Attention = attention;
		Stress = stress;
		Meditation = meditation;
	}
}
