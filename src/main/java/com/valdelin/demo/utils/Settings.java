/*
 * Holds app-wide mutable state in one lazily created shared instance. This covers the active
 * manager (Real or Fake), debug display flags, per-channel signal maps and the notifiers that
 * carry emotional state, sleep start time, battery level and signal restart events. getInstance
 * creates the instance on its first call and seeds the per-channel maps, so code should reach
 * these fields through it. Only that creation is synchronized; the public fields and HashMaps
 * themselves have no locking.
 */
package com.valdelin.demo.utils;

import com.valdelin.demo.BrainBitInfo;
import com.britedex.common.SubscribersNotifier;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.extensions.channels.eeg.EmotionalStateChannel;
import com.britedex.neurosdk.channels.SpectrumChannel;

import java.util.HashMap;
import java.util.Map;

public class Settings {

    public enum Manager {
        Real,
        Fake
    }

    private static Settings sSettings;
    public Map<String, Double[]> channelData = new HashMap<>();

    public EmotionalState mWaves;
    public SubscribersNotifier<EmotionalState> onRealEmotionalStateChanged =
            new SubscribersNotifier<>();
    public SubscribersNotifier<Long> onStartSleepTimeUpdate = new SubscribersNotifier<>();
    public SubscribersNotifier<BrainBitInfo> onBatteryLevelChanged = new SubscribersNotifier<>();
    public SubscribersNotifier<Integer> onSignalRestart = new SubscribersNotifier<>();
    public Manager manager = Manager.Real;
    public int scaleSleepTime = 300;
    public boolean FiltersChanged = false;
    public boolean showDebugValueHeatMap = false;
    public boolean showDebugStateValue = false;
    public boolean showDebugSignalValue = false;
    public Map<String, Integer> drawSignalUpdate = new HashMap<>();
    public Map<String, Double> lastSignalData = new HashMap<>();
    public Map<String, Integer> debugChannelUpdate = new HashMap<>();
    public Map<String, EegIndexChannel> heatmapSaver = new HashMap<>();
    public String heatmapAddress = null;
    public Map<String, SpectrumChannel> spectrumSaver = new HashMap<>();
    public EmotionalStateChannel emotionSaver = null;
    public String privacyPolicyUrl = "https://company.example/privacy_policy/";

    /**
     * The method is synchronized so that two first callers still get a single instance. It seeds
     * channelData with null, and drawSignalUpdate and lastSignalData with zero, for T3, T4, O1 and
     * O2, so lookups of those keys find an entry from the start.
     */
    public synchronized static Settings getInstance() {
        if (sSettings == null) {
            sSettings = new Settings();
            String[] channels = new String[]{"T3", "T4", "O1", "O2"};
            for (String channel : channels) {
                sSettings.channelData.put(channel, null);
                sSettings.drawSignalUpdate.put(channel, 0);
                sSettings.lastSignalData.put(channel, 0.0);
            }

            // These are the same four names in another order; HashMap keeps no order, so this loop
            // only fills debugChannelUpdate.
            channels = new String[]{"O1", "O2", "T3", "T4"};
            for (String channel : channels) {
                sSettings.debugChannelUpdate.put(channel, 0);
            }
        }
        return sSettings;
    }

    /**
     * This is true only after manager has been set to Fake, since the default is Real.
     */
    public boolean isFake() {
        return manager == Manager.Fake;
    }
}
