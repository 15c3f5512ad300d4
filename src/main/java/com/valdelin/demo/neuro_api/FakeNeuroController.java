/*
 * Simulates an EEG data source: timer tasks, each on its own java.util.Timer firing every 60 ms,
 * fill shared buffers with random values that the getters hand back. setupSignalMonitoring must
 * run first; it builds the source-channel combinations and starts the signal, spectrum, artifact,
 * index and heatmap tasks, and removeSignalMonitoring clears the combinations and cancels those
 * timers. The emotional task is started and stopped on its own. Signal, spectrum, artifact and
 * time data are each read and written under a dedicated lock object, and the isSignal flag pauses
 * the tasks without cancelling their timers.
 */
package com.valdelin.demo.neuro_api;

import com.valdelin.demo.BrainMapData;
import com.valdelin.demo.ui.BrainState;
import com.britedex.common.SubscribersNotifier;
import com.britedex.extensions.channels.eeg.ArtifactType;
import com.britedex.extensions.channels.eeg.ArtifactZone;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.extensions.channels.eeg.SourceChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FakeNeuroController implements INeuroController {
	/**
	 * Per channel id, a random value in [0, 100) written by the index task on each run.
	 */
	private Map<String, Double> mIndexValue = new HashMap<>();
    /**
     * Per channel id, a sliding window of channelBuffer samples that the signal task shifts in
     * place.
     */
    private Map<String, Double[]> mSignalsData = new HashMap<>();
    private Map<String, Double[]> mSpectrumData = new HashMap<>();
    /**
     * Ten random zones, rebuilt as a new array on each artifact run; null before the first run.
     */
    private ArtifactZone[] mZonesData;
    private BrainMapData mHeatmapData = new BrainMapData(0, 0, 0, 0);
    private EmotionalState mCurrentEmotionalState = null;
    /**
     * Counts signal runs: it grows by one per run, after all four channels are updated, and the
     * artifact task places its zones relative to it.
     */
    private double mTime = 0;
    private static final int channelBuffer = 2500;
    /**
     * The four entries match the nextInt(4) draw, so each type can be picked.
     */
    private ArtifactType[] artifactTypes = {ArtifactType.Blink, ArtifactType.Brux, ArtifactType.Noise, ArtifactType.None};
    private static final int maxArtifactCount = 10;
    /**
     * Holds all 15 non-empty subsets of the four channels (4 singles, 6 pairs, 4 triples, 1 full
     * set), matching the nextInt(15) draw in the artifact task.
     */
    private List<SourceChannel[]> sourceChannels = new ArrayList<>();
    private static FakeNeuroController sController;
    private Random random = new Random();
    /**
     * Checked at the top of every task run; when false, the timers keep firing but each run
     * returns at once.
     */
    private boolean isSignal = true;
    private static final String[] channelIds = new String[]{"O1", "O2", "T3", "T4"};
    private Timer updateSignalTimer = null;
    private Timer updateSpectrumTimer = null;
    private Timer updateHeatmapTimer = null;
    private Timer updateEmotionTimer = null;
    private Timer updateArtifactTimer = null;
    private Timer updateIndexTimer = null;
    public SubscribersNotifier<SignalState> onSignalStateChanged = new SubscribersNotifier<>();
    private final Object syncIndex = new Object();
    private final Object syncSignalData = new Object();
    private final Object syncSpectrum = new Object();
    private final Object syncArtifact = new Object();
    private final Object syncTime = new Object();
    private final Object syncHeatmap = new Object();
    private final Object syncEmotional = new Object();


    /**
     * Creates the shared instance on first call; the method lock makes concurrent first calls
     * produce a single instance.
     */
    public static synchronized FakeNeuroController getInstance() {
        if (sController == null) {
            sController = new FakeNeuroController();
        }
        return sController;
    }

    @Override
    public void onSwitchDevice() {
    }

    @Override
    public void onDeviceSwitched() {
    }

    /**
     * Only flips the flag; the timers are neither created nor cancelled here.
     */
    public void startSignal() {
        isSignal = true;
    }

    public void stopSignal() {
        isSignal = false;
    }

    @Override
    public void setupEmotionalChannels() {
        updateEmotionTimer = setupTimer(updateEmotionTimer, new UpdateEmotionalValue());
    }

    @Override
    public void removeEmotionalChannels() {
        stopTimer(updateEmotionTimer);
    }

    /**
     * The list is appended to, not cleared, so calling this twice without removeSignalMonitoring
     * leaves 30 entries, of which the artifact task draws only from the first 15.
     */
    public void setupSignalMonitoring() {
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O2});
        sourceChannels.add(new SourceChannel[]{SourceChannel.T3});
        sourceChannels.add(new SourceChannel[]{SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.O2});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.T3});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O2, SourceChannel.T3});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O2, SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.T3, SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.O2, SourceChannel.T3});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.O2, SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.T3, SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O2, SourceChannel.T3, SourceChannel.T4});
        sourceChannels.add(new SourceChannel[]{SourceChannel.O1, SourceChannel.O2, SourceChannel.T3, SourceChannel.T4});
        // setupTimer cancels any timer already held in each field, so a repeat call replaces the
        // tasks instead of doubling them.
        updateSignalTimer = setupTimer(updateSignalTimer, new UpdateSignalValue());
        updateSpectrumTimer = setupTimer(updateSpectrumTimer, new UpdateSpectrumValue());
        updateArtifactTimer = setupTimer(updateArtifactTimer, new UpdateArtifactData());
        updateIndexTimer = setupTimer(updateIndexTimer, new UpdateIndexValue());
        updateHeatmapTimer = setupTimer(updateHeatmapTimer, new UpdateHeatmapValue());
    }

    @Override
    public void onHeatmapConfigChange(int numChannels, EegIndex eegIndex) {
    }

    public void removeSignalMonitoring() {
        // The artifact task reads the list under the same lock.
        synchronized (syncArtifact) {
            sourceChannels.clear();
        }
        // The list is cleared first, so an artifact run still waiting for its lock finds it empty
        // and returns instead of indexing into it.
        stopTimer(updateSignalTimer);
        stopTimer(updateSpectrumTimer);
        stopTimer(updateArtifactTimer);
        stopTimer(updateIndexTimer);
        stopTimer(updateHeatmapTimer);
    }

    // Cancels the previous timer and returns a new one running the task every 60 ms
    private Timer setupTimer(Timer timer, TimerTask task) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // A zero delay runs the task at once, and the fixed rate lets late runs catch up to keep
        // the 60 ms average.
        timer.scheduleAtFixedRate(task, 0, 60);
        return timer;
    }

    private void stopTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Returns the live array, which the signal task keeps shifting in place, so the caller sees
     * later samples appear in it; null until the first signal run for that channel.
     */
    public Double[] getSignalData(String channelId) {
        synchronized (syncSignalData) {
            return mSignalsData.get(channelId);
        }
    }

    /**
     * Each spectrum run stores a new array, so an array returned here no longer changes.
     */
    public Double[] getSpectrumData(String channelId) {
        synchronized (syncSpectrum) {
            return mSpectrumData.get(channelId);
        }
    }

    /**
     * The whole array is swapped on each run, so a returned array stays internally consistent.
     */
    public ArtifactZone[] getArtifactData() {
        synchronized (syncArtifact) {
            return mZonesData;
        }
    }

    public double getTime() {
        synchronized (syncTime) {
            return mTime;
        }
    }

    public BrainMapData getHeatmapData() {
        synchronized (mHeatmapData) {
            return mHeatmapData;
        }
    }

    public EmotionalState getCurrentEmotionalState() {
        synchronized (syncEmotional) {
            return mCurrentEmotionalState;
        }
    }

    public double getIndexValue(String channelId) {
        return 0;
    }

    class UpdateIndexValue extends TimerTask {
        @Override
        public void run() {
            if (!isSignal) {
                return;
            }
            // Each value is in [0, 100); the lock is taken per channel, not for the whole loop.
            for (String channelId : channelIds) {
                synchronized (syncIndex) {
                    mIndexValue.put(channelId, random.nextDouble() * 100);
                }
            }
        }
    }

    class UpdateArtifactData extends TimerTask {
        @Override
        public void run() {
            if (!isSignal) {
                return;
            }
            synchronized (syncArtifact) {
                // The monitoring was removed while this run waited for the lock.
                if (sourceChannels.isEmpty()) {
                    return;
                }
                // A fresh array is built instead of refilling the old one, so readers holding the
                // previous array never see a half-written set.
                mZonesData = new ArtifactZone[maxArtifactCount];
                for (int i = 0; i < maxArtifactCount; ++i) {
                    // Each zone starts up to 10 time units after the current mTime and lasts up to
                    // 10.
                    double timeStart = mTime + random.nextDouble() * 10;
                    double duration = random.nextDouble() * 10;
                    ArtifactType artifactType = artifactTypes[random.nextInt(4)];
                    // Index 0 to 14 covers the 15 combinations added in setupSignalMonitoring.
                    SourceChannel[] channels = sourceChannels.get(random.nextInt(15));
                    mZonesData[i] = new ArtifactZone(timeStart, duration, artifactType, channels);
                }
            }
        }
    }

    class UpdateEmotionalValue extends TimerTask {
        @Override
        public void run() {
            if (!isSignal) {
                return;
            }
            // The state is sent as its ordinal, followed by four random ints in [0, 99].
            BrainState brainState = BrainState.getRandomState();
            mCurrentEmotionalState = new EmotionalState(brainState.ordinal(), random.nextInt(100), random.nextInt(100),
                    random.nextInt(100), random.nextInt(100));
        }
    }

    class UpdateHeatmapValue extends TimerTask {
        @Override
        public void run() {
            if (!isSignal) {
                return;
            }
            synchronized (syncHeatmap) {
                // Each of the four values is in [0, 2001).
                mHeatmapData = new BrainMapData(random.nextDouble() * 2001, random.nextDouble() * 2001, random.nextDouble() * 2001, random.nextDouble() * 2001);
            }
        }
    }

    class UpdateSpectrumValue extends TimerTask {
        @Override
        public void run() {
            if (!isSignal) {
                return;
            }
            for (String channelId : channelIds) {
                // Each channel gets 150 bins, stored under the lock only after the whole array is
                // filled.
                Double[] spectrum = new Double[150];
                for (int i = 0; i < spectrum.length; ++i) {
                    // Maps [0, 1) to [-400, 400) and scales by 1e-6; for example 0.75 gives 600 -
                    // 400 = 200, stored as 0.0002.
                    spectrum[i] = (random.nextDouble() * 800 - 400) / 1e6;
                }

                synchronized (syncSpectrum) {
                    mSpectrumData.put(channelId, spectrum);
                }
            }
        }
    }


    class UpdateSignalValue extends TimerTask {
        @Override
        public void run() {
            if (!isSignal) {
                return;
            }
            for (String channelId : channelIds) {
                // Two to five new samples per channel per run.
                int size = random.nextInt(4) + 2;
                synchronized (syncSignalData) {
                    Double[] itemData = mSignalsData.get(channelId);

                    // On a channel's first run the window is created with only its last size slots
                    // filled and the rest null; with size 3, indices 2497 to 2499 hold samples and
                    // 0 to 2496 are null, so readers must skip nulls.
                    if (itemData == null) {
                        Double[] randomMass = new Double[size];
                        for (int i = 0; i < size; ++i) {
                            randomMass[i] = (random.nextDouble() * 800 - 400) / 1e6;
                        }

                        Double[] massOrbit = new Double[channelBuffer];
                        System.arraycopy(randomMass, 0, massOrbit, channelBuffer - randomMass.length, randomMass.length);
                        mSignalsData.put(channelId, massOrbit);

                    } else {
                        Double[] randomMass = new Double[size];
                        for (int i = 0; i < size; ++i) {
                            randomMass[i] = (random.nextDouble() * 800 - 400) / 1e6;
                        }
                        // Drops the oldest size samples by shifting left, then writes the new ones
                        // at the end; with size 3, elements 3 to 2499 move to 0 to 2496 and the
                        // new samples fill 2497 to 2499. System.arraycopy handles the overlapping
                        // ranges within one array.
                        int newSize = itemData.length - randomMass.length;
                        System.arraycopy(itemData, randomMass.length, itemData, 0, newSize);
                        System.arraycopy(randomMass, 0, itemData, newSize, randomMass.length);
                        mSignalsData.put(channelId, itemData);
                    }
                }
            }
            // Time advances once per run, not once per channel.
            synchronized (syncTime) {
                mTime++;
            }
        }
    }
}
