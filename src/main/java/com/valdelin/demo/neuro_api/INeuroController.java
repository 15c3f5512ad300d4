/*
 * Contract for a source of live EEG views: lifecycle calls set up and tear down signal and
 * emotional monitoring, and pull-style getters return the latest per-channel signal, spectrum,
 * artifacts, time, heatmap, emotional state and index values.
 */
package com.valdelin.demo.neuro_api;

import com.valdelin.demo.BrainMapData;
import com.britedex.extensions.channels.eeg.ArtifactZone;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EmotionalState;

public interface INeuroController {
    void onSwitchDevice();
    void onDeviceSwitched();
    void startSignal();
    void stopSignal();
	void setupEmotionalChannels();
	void removeEmotionalChannels();
    void setupSignalMonitoring();
    void onHeatmapConfigChange(int numChannels, EegIndex eegIndex);
    void removeSignalMonitoring();

    Double[] getSignalData(String channelId);

    Double[] getSpectrumData(String channelId);

    ArtifactZone[] getArtifactData();

    double getTime();

    BrainMapData getHeatmapData();

    EmotionalState getCurrentEmotionalState();

    double getIndexValue(String indexChannelId);
}
