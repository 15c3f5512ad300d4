/*
 * Bridges the device engine's EEG streams for electrodes O1, O2, T3 and T4 to a UI that polls for
 * data. Engine callbacks push raw samples, band index values and artifact zones into maps and
 * sliding windows, each guarded by its own lock. Three fixed-rate timer tasks derive the spectrum,
 * heatmap and emotional state from SDK channels built for the selected device. Getters read that
 * state under the same per-field locks. getInstance builds the single instance; onSwitchDevice
 * tears everything down, and onDeviceSwitched rebuilds only the base channels, so monitoring and
 * emotion setup must be called again to restart the timers.
 */
package com.valdelin.demo.neuro_api;

import androidx.annotation.Nullable;

import com.valdelin.demo.BrainMapData;
import com.britedex.common.SubscribersNotifier;
import com.britedex.extensions.channels.eeg.ArtifactZone;
import com.britedex.extensions.channels.eeg.EegChannel;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.extensions.channels.eeg.EmotionalState;
import com.britedex.extensions.channels.eeg.EmotionalStateChannel;
import com.britedex.neurosdk.channels.ChannelType;
import com.britedex.neurosdk.channels.SpectrumChannel;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.service.conf.DevConf;
import com.britedex.widget.service.models.ChannelCustomType;
import com.britedex.widget.service.models.ChannelWrap;
import com.britedex.widget.service.models.DevElState;
import com.britedex.widget.service.models.DevErrorType;
import com.britedex.widget.service.models.DevWrap;
import com.britedex.widget.service.models.IChannelData;
import com.britedex.widget.service.models.IDevCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class RealNeuroController implements  INeuroController{

    /**
     * Sole instance, created lazily by getInstance.
     */
    private static RealNeuroController sController;

    /**
     * Electrode ids in a fixed order that createBrainMapData relies on, indexing O1, O2, T3 and T4
     * as 0 to 3.
     */
    private static final String[] channelIds = { "O1", "O2", "T3", "T4"};

    /**
     * Synchronized so that concurrent first calls create and set up just one controller;
     * setupController runs here once and later only through onDeviceSwitched.
     */
    public static synchronized RealNeuroController getInstance(){
        if(sController == null){
            sController = new RealNeuroController();
            sController.setupController();
        }
        return sController;
    }

    /**
     * Latest scaled band index per engine channel id, guarded by syncIndex.
     */
    private Map<String, Double> mIndexValue = new HashMap<>();
    /**
     * Per-electrode sliding window of raw samples, channelBuffer long, guarded by syncSignalData;
     * a null value means no batch has arrived yet.
     */
    private Map<String, Double[]> mSignalsData = new HashMap<>();
    /**
     * Per-electrode spectrum written by the spectrum timer, guarded by syncSpectrum.
     */
    private Map<String, Double[]> mSpectrumData = new HashMap<>();
    private BrainMapData mHeatmapData = new BrainMapData(0.0, 0.0, 0.0, 0.0);
    private EmotionalState mCurrentEmotionalState = null;
    /**
     * Sliding window of the last maxArtifactCount artifact zones, null until the first batch,
     * guarded by syncArtifact.
     */
    private ArtifactZone[] mZonesData;

    /**
     * Time of the latest raw batch, which the spectrum timer uses to place its read window.
     */
    private double mTime = 0.0;

    /**
     * Spectrum channels built once per electrode id and kept until onSwitchDevice.
     */
    private Map<String, SpectrumChannel> mSpectrumChannels = new HashMap<>();
    /**
     * Cache of band index channels keyed by band name, electrode id and period, so switching the
     * heatmap config back and forth reuses channels.
     */
    private Map<String, EegIndexChannel> mHeatmapChannels = new HashMap<>();
    /**
     * Channels for the band currently shown, keyed by electrode id; the heatmap timer reads this
     * map, and a device switch sets it to null.
     */
    private Map<String, EegIndexChannel> currentHeatmapChannels = new HashMap<>();
    /**
     * SDK EEG channel per electrode for the selected device, wrapped in a one-element array
     * because EegIndexChannel is built from an array.
     */
    private Map<String, EegChannel[]> mEegChannels = new HashMap<>();
    private EmotionalStateChannel mEmotionChannel = null;

    /**
     * Each timer runs one task every 60 ms; the field stays non-null after stopTimer cancels it.
     */
    private Timer updateSpectrumTimer = null;
    private Timer updateHeatmapTimer = null;
    private Timer updateEmotionTimer = null;

    /**
     * Receives the outcome of each start or stop request from its worker thread.
     */
    public SubscribersNotifier<SignalState> onSignalStateChanged = new SubscribersNotifier<>();

    /**
     * Builds EEG channels for the selected device first, then registers one raw-sample callback
     * per electrode id plus the device callback; onSwitchDevice removes exactly these
     * registrations.
     */
    private void setupController() {
        setupEegChannels();
        putEmptyData();

        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "O1");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "O2");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "T3");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "T4");
        WidgetEngine.addDevCallback(devCb);
    }

    /**
     * Seeds each electrode key with null, which mainChannelCallback and the getters treat the same
     * as no data.
     */
    private void putEmptyData(){
        mSignalsData.put("O1", null);
        mSignalsData.put("O2", null);
        mSignalsData.put("T3", null);
        mSignalsData.put("T4", null);

        mSpectrumData.put("O1", null);
        mSpectrumData.put("O2", null);
        mSpectrumData.put("T3", null);
        mSpectrumData.put("T4", null);
    }

    /**
     * Keeps a sliding window of the last channelBuffer samples for each channel id. Each batch
     * must be no longer than channelBuffer, or arraycopy throws.
     */
    private IChannelData<Double> mainChannelCallback = new IChannelData<Double>() {
        // The batch time is recorded first, so getTime advances even on the first batch, which
        // only allocates the buffer. Example with a 100-sample batch into a full 2500 buffer:
        // leftPosition is 2400, samples 100 to 2499 move to 0 to 2399, and the new batch fills
        // 2400 to 2499. The first batch is right-aligned and leaves the slots before it null.
        @Override
        public void received(@Nullable String devAdr, @Nullable String channelId, @NotNull Double[] doubles, double time, double duration, @Nullable ChannelType channelType, @NotNull ChannelCustomType channelCustomType) {
            synchronized (syncTime) {
                mTime = time;
            }


                synchronized (syncSignalData){
                    Double[] data = mSignalsData.get(channelId);

                    if (data == null) {
                        data = new Double[channelBuffer];
                        System.arraycopy(doubles, 0, data, channelBuffer - doubles.length, doubles.length);
                        mSignalsData.put(channelId, data);
                        return;
                    }

                    int leftPosition = data.length - doubles.length;
                    System.arraycopy(data, doubles.length, data, 0, leftPosition);
                    System.arraycopy(doubles, 0, data, leftPosition, doubles.length);

                    mSignalsData.put(channelId, data);
                }
        }
    };

    /**
     * All device events are received and ignored; setupController registers this callback and
     * onSwitchDevice removes it.
     */
    private IDevCallback devCb = new IDevCallback() {
        @Override
        public void error(DevWrap devWrap, Integer integer, Exception e, DevErrorType devErrorType) {

        }

        @Override
        public void state(DevWrap devWrap, boolean b) {

        }

        @Override
        public void powerValue(DevWrap devWrap, int i) {

        }

        @Override
        public void electrodeState(DevWrap devWrap, DevElState devElState) {

        }
    };

    /**
     * Runs the blocking engine start on a daemon thread, so the caller returns at once and the
     * thread never keeps the process alive. While a start or stop is in flight, the shared
     * startingSignal flag makes further requests return without any notification.
     */
    @Override
    public void startSignal(){
        if(!startingSignal) {
            Thread startSignalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startingSignal = true;

                    // On failure, the connection check picks which failure state is sent, so
                    // listeners can tell a missing device from a refused start.
                    if (!WidgetEngine.startSignal()) {
                        if (!WidgetEngine.isSelectedDevConnected()) {
                            onSignalStateChanged.sendNotification(this, SignalState.SIGNAL_NSTARTED_DISCONNECTED);
                        } else {
                            onSignalStateChanged.sendNotification(this, SignalState.SIGNAL_NSTARTRD_CONNECTED);
                        }
                    } else {
                        onSignalStateChanged.sendNotification(this, SignalState.SIGNAL_STARTED);
                    }
                    // Clearing the flag last re-enables both start and stop requests.
                    startingSignal = false;
                }
            });

            startSignalThread.setDaemon(true);
            startSignalThread.start();
        }
    }

    /**
     * Set while a start or stop worker runs; both methods check it before spawning a worker.
     */
    boolean startingSignal = false;
    /**
     * Mirrors startSignal, using the engine stop call and the stop states.
     */
    @Override
    public void stopSignal(){
        if(!startingSignal) {
            Thread stopSignalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startingSignal = true;
                    if (!WidgetEngine.stopSignal()) {
                        if (!WidgetEngine.isSelectedDevConnected()) {
                            onSignalStateChanged.sendNotification(this, SignalState.SIGNAL_NSTOPPED_DISCONNECTED);
                        } else {
                            onSignalStateChanged.sendNotification(this, SignalState.SIGNAL_NSTOPPED_CONNECTED);
                        }
                    } else {
                        onSignalStateChanged.sendNotification(this, SignalState.SIGNAL_STOPPED);
                    }

                    startingSignal = false;
                }
            });
            stopSignalThread.setDaemon(true);
            stopSignalThread.start();
        }
    }

    /**
     * Builds the emotion channel once from the first EEG channel of T3, T4, O1 and O2, so all four
     * must be present in mEegChannels; later calls only restart the timer.
     */
    @Override
    public void setupEmotionalChannels() {
        if (mEmotionChannel == null)
            mEmotionChannel = new EmotionalStateChannel(mEegChannels.get("T3")[0], mEegChannels.get("T4")[0], mEegChannels.get("O1")[0], mEegChannels.get("O2")[0]);
        updateEmotionTimer = setupTimer(updateEmotionTimer, new UpdateEmotionalValue());
    }

    @Override
    public void removeEmotionalChannels() {
        // Cancels only the timer; the emotion channel and the last state are kept for the next
        // setup.
        stopTimer(updateEmotionTimer);
    }

    /**
     * Registers the index and artifact callbacks, builds the spectrum channels, then starts or
     * restarts the spectrum and heatmap timers. The heatmap timer produces nothing until
     * onHeatmapConfigChange selects a band.
     */
    @Override
    public void setupSignalMonitoring() {
        setupSignalChannels();
        setupSpectrumChannels();
        updateSpectrumTimer = setupTimer(updateSpectrumTimer, new UpdateSpectrumMonitoringValue());
        updateHeatmapTimer = setupTimer(updateHeatmapTimer, new UpdateHeatmapValue());
    }

    @Override
    public void onHeatmapConfigChange(int period, EegIndex index){
        setupHeatmapChannels(period, index);
    }

    /**
     * Removes the callbacks and stops both timers; spectrum and heatmap channels stay cached.
     */
    @Override
    public void removeSignalMonitoring() {
        removeSignalChannels();
        removeSpectrumChannels();
        removeHeatmapChannels();
        stopTimer(updateHeatmapTimer);
        stopTimer(updateSpectrumTimer);
    }

    /**
     * Takes channels only from devices whose address equals the selected one; ids already present
     * keep their channel, and ids the device lacks get no entry.
     */
    private void setupEegChannels(){
        for (DevConf dev : WidgetEngine.getDevProcessList()) {
            if (dev.getAdr().equals(WidgetEngine.getSelectedDevAddress())) {
                for(String id : channelIds) {
                    ChannelWrap channel = dev.getChannel(ChannelCustomType.EegChannel, id);
                    if (channel != null && !mEegChannels.containsKey(id)) {
                        mEegChannels.put(id, new EegChannel[]{(EegChannel) channel.getChannel()});
                    }
                }
            }
        }
    }

    /**
     * Builds or reuses one index channel per electrode for the given band and period, cached under
     * keys such as "AlphaO110" for band Alpha, id O1 and hz 10. currentHeatmapChannels is replaced
     * with a fresh map, so only the chosen band is shown; a band outside the four leaves the map
     * empty and the heatmap timer skips.
     */
    private void setupHeatmapChannels(int hz, EegIndex index){
        currentHeatmapChannels = new HashMap<>();
        for(String id: channelIds) {
            if (index == EegIndex.Alpha) {
                if (!mHeatmapChannels.containsKey("Alpha" + id + hz)) {
                    mHeatmapChannels.put("Alpha" + id +hz, new EegIndexChannel(EegIndex.Alpha, mEegChannels.get(id), hz, 0.95));
                }
                currentHeatmapChannels.put(id, mHeatmapChannels.get("Alpha" + id + hz));
            }

            if (index == EegIndex.Beta) {
                if (!mHeatmapChannels.containsKey("Beta" + id + hz))
                    mHeatmapChannels.put("Beta" + id + hz, new EegIndexChannel(EegIndex.Beta, mEegChannels.get(id), hz, 0.95));
                currentHeatmapChannels.put(id, mHeatmapChannels.get("Beta" + id + hz));
            }

            if (index == EegIndex.Theta) {
                if (!mHeatmapChannels.containsKey("Theta" + id + hz))
                    mHeatmapChannels.put("Theta" + id + hz, new EegIndexChannel(EegIndex.Theta, mEegChannels.get(id), hz, 0.95));
                currentHeatmapChannels.put(id, mHeatmapChannels.get("Theta" + id + hz));
            }

            if(index ==EegIndex.Delta) {
                if (!mHeatmapChannels.containsKey("Delta" + id + hz))
                    mHeatmapChannels.put("Delta" + id + hz, new EegIndexChannel(EegIndex.Delta, mEegChannels.get(id), hz, 0.95));
                currentHeatmapChannels.put(id, mHeatmapChannels.get("Delta" + id + hz));
            }
        }
    }

    /**
     * Creates a SpectrumChannel for each missing id from the selected device's EEG channel; ids
     * already built are left as they are.
     */
    private void setupSpectrumChannels(){
        for (String id: channelIds) {
            if(!mSpectrumChannels.containsKey(id)){
                // only the first device with the selected address is used
                for (DevConf dev : WidgetEngine.getDevProcessList()) {
                    if (dev.getAdr().equals(WidgetEngine.getSelectedDevAddress())) {
                        ChannelWrap channel = dev.getChannel(ChannelCustomType.EegChannel, id);
                        if (channel != null) {
                            EegChannel eegChannel = (EegChannel) channel.getChannel();
                            mSpectrumChannels.put(id, new SpectrumChannel(eegChannel));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each registration pairs a type, a callback and an id; removeSignalChannels must pass the
     * same triples to undo them.
     */
    private void setupSignalChannels() {
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelAlphaArtifact, indexChannelCallback, "EegIndexAlpha");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelBetaArtifact, indexChannelCallback, "EegIndexBeta");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelThetaArtifact, indexChannelCallback, "EegIndexTheta");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegIndexChannelDeltaArtifact, indexChannelCallback, "EegIndexDelta");
        WidgetEngine.addChannelDataCallback(ChannelCustomType.EegChannelArtifact, artifactZoneIChannelData, "Artifact");
    }

    private void removeSignalChannels(){
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelAlphaArtifact, indexChannelCallback, "EegIndexAlpha");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelBetaArtifact, indexChannelCallback, "EegIndexBeta");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelThetaArtifact, indexChannelCallback, "EegIndexTheta");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegIndexChannelDeltaArtifact, indexChannelCallback, "EegIndexDelta");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannelArtifact, artifactZoneIChannelData, "Artifact");
    }

    private void removeHeatmapChannels(){

    }

    private void removeSpectrumChannels(){

    }

    /**
     * Cancels any previous timer and returns a new one that fires the task immediately and then
     * every 60 ms at a fixed rate; callers store the result. A fresh TimerTask is passed each time
     * because java.util.Timer rejects a task that was already scheduled.
     */
    private Timer setupTimer(Timer timer, TimerTask task){
        if(timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, 60);
        return timer;
    }

    /**
     * Cancelling an already cancelled timer has no effect, so repeated stops do no harm.
     */
    private void stopTimer(Timer timer){
        if(timer != null)
            timer.cancel();
    }

    //Публичные методы
    //синхронизация используется тк много методов могут вызываться одновременно
    @Override
    public double getIndexValue(String channelId){
        // Unknown ids and null values yield 0.0, so callers never unbox null.
        synchronized (syncIndex) {
            if (mIndexValue.containsKey(channelId) && mIndexValue.get(channelId) != null) {
                return mIndexValue.get(channelId);
            } else return 0.0;
        }
    }

    @Override
    public Double[] getSignalData(String channelId){
        // Without data, a new all-null array of channelBuffer length comes back, never null.
        synchronized (syncSignalData) {
            if (mSignalsData.containsKey(channelId) && mSignalsData.get(channelId) != null) {
                return mSignalsData.get(channelId);
            } else return new Double[channelBuffer];
        }
    }

    @Override
    public Double[] getSpectrumData(String channelId){
        synchronized (syncSpectrum) {
            // Unlike getSignalData, this returns null when no spectrum exists yet.
            if (mSpectrumData.containsKey(channelId) && mSpectrumData.get(channelId) != null) {
                return mSpectrumData.get(channelId);
            } else return null;
        }
    }

    @Override
    public ArtifactZone[] getArtifactData(){
        synchronized (syncArtifact) {
            // Null until the first artifact batch, and again after a device switch.
            return mZonesData;
        }
    }

    @Override
    public double getTime(){
        synchronized (syncTime) {
            return mTime;
        }
    }

    @Override
    public BrainMapData getHeatmapData(){
        // Null after onSwitchDevice until the heatmap timer builds a new value.
        synchronized (syncHeatmap) {
            return mHeatmapData;
        }
    }

    @Override
    public EmotionalState getCurrentEmotionalState(){
        synchronized (syncEmotional) {
            return mCurrentEmotionalState;
        }
    }

    private IChannelData<Double> indexChannelCallback = new IChannelData<Double>() {
        // Only the first value of each batch is kept. It is scaled by 1000 and clamped at zero:
        // 0.0042 gives 4.2, and -0.001 gives 0. The value is stored under the engine's channel id,
        // such as EegIndexAlpha.
        @Override
        public void received(@Nullable String devAdr, @Nullable String channelId, @NotNull Double[] doubles, double time, double duration, @Nullable ChannelType channelType, @NotNull ChannelCustomType channelCustomType) {
            double indexValue = doubles[0];
            indexValue *= 1000;
            if (indexValue < 0) indexValue = 0;

            synchronized (syncIndex) {
                mIndexValue.put(channelId, indexValue);
            }
        }
    };

    /**
     * Capacity of the artifact zone window.
     */
    private final static int maxArtifactCount = 50;

    private IChannelData<ArtifactZone> artifactZoneIChannelData = new IChannelData<ArtifactZone>() {
        // The first batch is copied to the front of a fresh 50-slot array, leaving the rest null;
        // later batches shift the window left. Example with 5 zones: leftPosition is 45, old zones
        // 5 to 49 move to 0 to 44, and the new ones fill 45 to 49. A batch longer than 50 makes
        // arraycopy throw.
        @Override
        public void received(@Nullable String devAdr, @Nullable String channelId, @NotNull ArtifactZone[] artifactZones, double time, double duration, @Nullable ChannelType channelType, @NotNull ChannelCustomType channelCustomType) {

            synchronized (syncArtifact) {
                if (mZonesData == null) {
                    mZonesData = new ArtifactZone[maxArtifactCount];
                    System.arraycopy(artifactZones, 0, mZonesData, 0, artifactZones.length);
                    return;
                }

                int leftPosition = mZonesData.length - artifactZones.length;
                System.arraycopy(mZonesData, artifactZones.length, mZonesData, 0, leftPosition);
                System.arraycopy(artifactZones, 0, mZonesData, leftPosition, artifactZones.length);
            }
        }
    };

    /**
     * Length of each raw sample window and of each spectrum read.
     */
    private final static int channelBuffer = 2500;

    /**
     * One lock per field, so a reader of one kind of data never waits on a writer of another.
     */
    private final Object syncIndex = new Object();
    private final Object syncSignalData = new Object();
    private final Object syncSpectrum = new Object();
    private final Object syncArtifact = new Object();
    private final Object syncTime = new Object();
    private final Object syncHeatmap = new Object();
    private final Object syncEmotional = new Object();

    class UpdateSpectrumMonitoringValue extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread every 60 ms and updates only electrodes whose spectrum
            // channel holds data.
            for (String id : channelIds) {
                if (mSpectrumChannels.get(id) != null && mSpectrumChannels.get(id).totalLength() > 0) {
                    double hzPerWindow = 70;
                    double hzPerSpectrumSample = mSpectrumChannels.get(id).hzPerSpectrumSample();
                    double fftSamplesPerSecond = hzPerWindow / hzPerSpectrumSample;

                    double currentTime = mTime;

                    // The read covers the last channelBuffer samples. With mTime 10.0, this gives
                    // 2500 - 2500 = 0. The result is negative while mTime * 250 is below it.
                    int posOfBrightImage = (int) (currentTime * 250  - channelBuffer);

                    //значения наборов спектра
                    Double[] fftData = mSpectrumChannels.get(id).readData(posOfBrightImage, channelBuffer);

                    // Only the map write is locked; the spectrum read above happens outside
                    // syncSpectrum, so getters are not held up by the SDK read.
                    synchronized (syncSpectrum) {
                        mSpectrumData.put(id, fftData);
                    }
                }
            }
        }
    }

    class UpdateHeatmapValue extends TimerTask {
        @Override
        public void run() {
            // Returns early when no band is selected, or after a device switch has set the map to
            // null.
            if(currentHeatmapChannels == null || currentHeatmapChannels.size() <= 0)
                return;
            synchronized (syncHeatmap) {
                mHeatmapData = createBrainMapData(currentHeatmapChannels);
            }
        }

        /**
         * Reads the latest value of each electrode's index channel and scales it by 1,000,000;
         * electrodes without a channel or data stay 0.0. With the channelIds order O1, O2, T3, T4,
         * the result is built from T3, T4, O1, O2, so a T3 value of 0.0000035 becomes 3.5 as the
         * first argument.
         */
        private BrainMapData createBrainMapData(Map<String, EegIndexChannel> channels){
            double[] z = new double[4];
            for(int i = 0; i < channelIds.length; i++){
                if(channels.get(channelIds[i]) != null && channels.get(channelIds[i]).totalLength() > 0) {
                    z[i] = channels.get(channelIds[i]).readData(channels.get(channelIds[i]).totalLength() - 1, 1)[0] * 1000000;
                }
            }

            return new BrainMapData(z[2], z[3], z[0], z[1]);
        }
    }

    class UpdateEmotionalValue extends TimerTask{
        @Override
        public void run() {
            if (mEmotionChannel == null) return;

            // Keeps the previous state when the channel has no data; otherwise reads only the last
            // sample.
            if(mEmotionChannel.totalLength() > 0) {
                mCurrentEmotionalState = mEmotionChannel.readData(mEmotionChannel.totalLength() - 1, 1)[0];
            }
        }
    }

    @Override
    public void onSwitchDevice(){
        stopTimer(updateSpectrumTimer);
        stopTimer(updateHeatmapTimer);
        stopTimer(updateEmotionTimer);

        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "O1");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "O2");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "T3");
        WidgetEngine.removeChannelDataCallback(ChannelCustomType.EegChannel, mainChannelCallback, "T4");
        WidgetEngine.removeDevCallback(devCb);

        if(mEmotionChannel != null) {
            if(mEmotionChannel.dataLengthChanged != null) {
                mEmotionChannel.dataLengthChanged.unsubscribe();
            }
            mEmotionChannel = null;
        }

        for(String id : channelIds){
            for(int i = 0; i < mEegChannels.get(id).length; i++){
                if(mEegChannels.get(id)[i] != null){
                    if(mEegChannels.get(id)[i].dataLengthChanged != null) {
                        mEegChannels.get(id)[i].dataLengthChanged.unsubscribe();
                    }
                    mEegChannels.get(id)[i] = null;
                }
            }
            mEegChannels.remove(id);
        }
        mEegChannels.clear();

        Iterator<Map.Entry<String, EegIndexChannel>> heatmapIterator = mHeatmapChannels.entrySet().iterator();
        while(heatmapIterator.hasNext()){
            Map.Entry<String, EegIndexChannel> item = heatmapIterator.next();
            if(item.getValue() != null) {
                if(item.getValue().dataLengthChanged != null){
                    item.getValue().dataLengthChanged.unsubscribe();
                }
                heatmapIterator.remove();
            }
        }
        mHeatmapChannels.clear();

        for(String id : channelIds){
            if(currentHeatmapChannels.get(id) != null) {
                if(currentHeatmapChannels.get(id).dataLengthChanged != null) {
                    currentHeatmapChannels.get(id).dataLengthChanged.unsubscribe();
                }
                currentHeatmapChannels.remove(id);
            }
        }
        currentHeatmapChannels.clear();
        // Set to null rather than left empty, so UpdateHeatmapValue returns early until
        // onHeatmapConfigChange builds a new map.
        currentHeatmapChannels = null;

        for(String id : channelIds){
            if(mSpectrumChannels.get(id) != null) {
                if(mSpectrumChannels.get(id).dataLengthChanged != null) {
                    mSpectrumChannels.get(id).dataLengthChanged.unsubscribe();
                }
                mSpectrumChannels.remove(id);
            }
        }
        mSpectrumChannels.clear();

        removeSignalChannels();
        synchronized (syncIndex) {
            mIndexValue.clear();
        }
        synchronized (syncArtifact){
            mZonesData = null;
        }
        synchronized (syncHeatmap){
            mHeatmapData = null;
        }
        synchronized (syncSignalData){
            mSignalsData.clear();
        }
        synchronized (syncSpectrum){
            mSpectrumData.clear();
        }
        synchronized (syncArtifact){
            mZonesData = null;
        }
        synchronized (syncTime){
            mTime = 0.0;
        }
        synchronized (syncHeatmap){
            mHeatmapData = null;
        }
        synchronized (syncEmotional){
            mCurrentEmotionalState = null;
        }
    }

    @Override
    public void onDeviceSwitched(){
        setupController();
    }
}
