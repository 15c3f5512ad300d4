/*
 * Stands in for a headset: each NeuroInterface call fires the notifiers it uses from
 * NeuroManagerBase, driven by timers or fixed lists instead of a device. Scanning,
 * electrode-resistance, signal and emotional calls emit placeholder events on fixed schedules,
 * while the sleep simulation ticks once per simulated minute, tallies random sleep phases into
 * counters and reports them as SleepData. stopResistance and stopSleepUpdateWithEndSleep reset the
 * progress those simulations keep between calls, and stop cancels the emotional, signal and sleep
 * timers.
 */
package com.valdelin.demo.neuro_api;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.valdelin.demo.BrainBitInfo;
import com.valdelin.demo.sleepdata.SleepData;
import com.valdelin.demo.utils.Settings;
import com.britedex.extensions.channels.eeg.EegArtifactChannel;
import com.britedex.extensions.channels.eeg.EegIndex;
import com.britedex.extensions.channels.eeg.EegIndexChannel;
import com.britedex.neurosdk.Device;
import com.britedex.neurosdk.channels.SignalChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FakeNeuroManager extends NeuroManagerBase implements NeuroInterface {

    private static FakeNeuroManager sFakeNeuroManager;
    private List<ResistState> states;
    CountDownTimer mScannerTimer;
    private CountDownTimer electrodesStateTimer;
    String TAG = "BrainBitApp";
    private boolean activeDevice = false;
    private Timer emotionalTimer;
    private Timer sleepTimer;
    /**
     * Index into states, advanced on every resistance tick and reset only by stopResistance.
     */
    private int stateId = 0;
    private Timer signalTimer = new Timer();
    /**
     * One phase code from 1 to 4 per sleep tick.
     */
    private int[] testSamples = new int[500];
    /**
     * Number of sleep ticks recorded; zero means the next startSleepUpdate begins a new night and
     * resets the counters.
     */
    private int newSamplePlace = 0;
    /**
     * Starts at 0, so the first sleep tick already passes the summary interval and sends a
     * SleepData report.
     */
    long previousTime = 0;
    long previousLongTime = 0;
    long startSleepTime = 0;
    long awakeTime = 0;
    long remTime = 0;
    long deepSleepTime = 0;
    /**
     * Counts ticks with phase code 2.
     */
    long durationOfSleepTime = 0;



    /**
     * The context is not used; every caller gets the same instance.
     */
    public static synchronized FakeNeuroManager getInstance(Context context) {
        if (sFakeNeuroManager == null) {
            sFakeNeuroManager = new FakeNeuroManager();
        }
        return sFakeNeuroManager;
    }

    @Override
    public boolean isItActiveDevice(Device device) {
        // Any device, including null, is treated as active.
        return true;
    }

    private Random random = new Random();

    @Override
    public void initScanner(int time) {
        // Ticks every 1000 ms until time ms have passed, reporting a null device on each tick.
        mScannerTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long l) {
                onDeviceFound.sendNotification(this, null);
            }

            @Override
            public void onFinish() {
                onScanEnd.sendNotification(this, false);
                onDeviceFound.unsubscribe();
            }
        };
        mScannerTimer.start();
    }

    @Override
    public void connectToDevice(Device device) {
        try {
            // Blocks the calling thread for one second before reporting the connection.
            Thread.sleep(1000);
            onDeviceConnected.sendNotification(this, null);
            onDeviceConnected.unsubscribe();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getElectrodesState(Device device) {
        // Three rounds of the four electrodes, the first all zero, sent one entry per second by
        // the timer below.
        states = new ArrayList<>();
        states.add(new ResistState("T3", 0L));
        states.add(new ResistState("T4", 0L));
        states.add(new ResistState("O1", 0L));
        states.add(new ResistState("O2", 0L));
        states.add(new ResistState("T3", 35L));
        states.add(new ResistState("T4", 5756L));
        states.add(new ResistState("O1", 9L));
        states.add(new ResistState("O2", 35L));
        states.add(new ResistState("T3", 27L));
        states.add(new ResistState("T4", 5666L));
        states.add(new ResistState("O1", 9L));
        states.add(new ResistState("O2", 31L));
        // An Android CountDownTimer needs a Looper on the thread that creates it, so the timer is
        // built on the main thread; this lets the method be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 15000 ms at 1000 ms steps gives about 15 ticks, more than the 12 entries; the
                // bounds check skips the surplus ticks.
                electrodesStateTimer = new CountDownTimer(15000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        if(stateId < states.size()) {
                            onElectrodesConnected.sendNotification(this, states.get(stateId));
                        }
                        // stateId keeps counting past the list, so a second call sends nothing
                        // unless stopResistance reset it first.
                        ++stateId;
                    }

                    public void onFinish() {
                    }
                };
                electrodesStateTimer.start();
            }
        });
    }

    @Override
    public boolean isActiveDeviceSet() {
        // The first call answers false and sets the flag; every later call answers true.
        if (activeDevice) {
            return true;
        }
        activeDevice = !activeDevice;
        return false;
    }

    @Override
    public List<BrainBitInfo> getDevicesList() {
        return new ArrayList<>();
    }

    @Override
    public void startSignal() {
        // A cancelled java.util.Timer cannot schedule tasks again, so a new one is created before
        // scheduling.
        signalTimer.cancel();
        if(signalTimer!=null) {
            signalTimer = new Timer();
        }
        TimerTask signalTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Sends 0L every 150 ms as a signal-update tick.
                updateSignal.sendNotification(this,0L);
            }
        };
        signalTimer.scheduleAtFixedRate(signalTimerTask, 0, 150);
    }

    @Override
    public void stopSignal() {
        signalTimer.cancel();
    }

    @Override
    public EegArtifactChannel getArtifactChannel() {
        return null;
    }

    @Override
    public Map<String, SignalChannel> getEegChannels() {
        return null;
    }

    @Override
    public void startMapping() {

    }

    @Override
    public void stopMapping() {

    }

    @Override
    public Map<String, EegIndexChannel> getMappingChannels(EegIndex eegIndex) {
        return null;
    }

    @Override
    public boolean startEmotionalUpdate()  {
        emotionalTimer = new Timer();
        TimerTask emotionalTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateBrainWaves.sendNotification(this, null);
            }
        };
        // Sends a brain-wave update every 5000 ms, starting at once.
        emotionalTimer.scheduleAtFixedRate(emotionalTimerTask, 0, 5000);
        return true;
    }

    @Override
    public boolean stopEmotionalUpdate() {
        if(emotionalTimer!=null) {
            emotionalTimer.cancel();
        }
        return true;
    }


    @Override
    public void stop() {
        stopEmotionalUpdate();
        stopSignal();
        stopSleepUpdate();
    }

    @Override
    public void stopResistance() {
        if(electrodesStateTimer!=null) {
            electrodesStateTimer.cancel();
        }
        // Rewinds the resistance playback so the next getElectrodesState starts from the first
        // entry.
        stateId = 0;
    }

    @Override
    public void startSleepUpdate()  {
        // Counters reset only at the start of a night; after a plain stopSleepUpdate, the next
        // call resumes with the old counts and start time.
        if(newSamplePlace == 0) {
            awakeTime = 0;
            remTime = 0;
            deepSleepTime = 0;
            durationOfSleepTime = 0;
            startSleepTime = System.currentTimeMillis();
            previousLongTime = startSleepTime;
        }
        sleepTimer = new Timer();
        TimerTask sleepTimerTask = new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // 8 hours are 480 ticks of one simulated minute. For example, scale 60 gives
                // 480000 ms, which is 8 min. The end time reported is start + 8 h, unscaled.
                if(currentTime - startSleepTime >= 480L * (60000/Settings.getInstance().scaleSleepTime)) {
                    onSleepStop.sendNotification(this, (startSleepTime+28800000L));
                    sleepTimer.cancel();
                    // Clears the recorded samples so the next startSleepUpdate starts a new night.
                    testSamples = new int[500];
                    newSamplePlace = 0;
                    SleepData sleepData = new SleepData();
                    sleepData.setQuality(random.nextInt(100));
                    sleepData.setDuration(durationOfSleepTime);
                    sleepData.setAwake(awakeTime);
                    sleepData.setLightsleep(remTime);
                    sleepData.setDeepsleep(deepSleepTime);
                    onSleepDataUpdate.sendNotification(this, sleepData);
                    return;
                }
                // Draws a phase code from 1 to 4; the switch adds one tick to the matching
                // counter.
                testSamples[newSamplePlace] = random.nextInt(4) + 1;
                switch (testSamples[newSamplePlace]) {
                    case 1:
                        ++deepSleepTime;
                        break;
                    case 2:
                        ++durationOfSleepTime;
                        break;
                    case 3:
                        ++remTime;
                        break;
                    case 4:
                        ++awakeTime;
                        break;
                }
                ++newSamplePlace;
                // Listeners get a new array holding only the recorded ticks, one longer each time.
                int[] newSamples = new int[newSamplePlace];
                System.arraycopy(testSamples, 0, newSamples, 0, newSamplePlace);
                onSleepTimeUpdate.sendNotification(this, newSamples);

                // Sends a summary every 30 simulated minutes; with scale 60 that is 1800000 / 60 =
                // 30000 ms, so a summary arrives about every 30 ticks.
                if( currentTime - previousTime >= 1800000/Settings.getInstance().scaleSleepTime) {
                    previousTime = currentTime;
                    SleepData sleepData = new SleepData();
                    sleepData.setQuality(random.nextInt(100));
                    sleepData.setDuration(durationOfSleepTime);
                    sleepData.setAwake(awakeTime);
                    sleepData.setLightsleep(remTime);
                    sleepData.setDeepsleep(deepSleepTime);
                    onSleepDataUpdate.sendNotification(this, sleepData);
                }
            }
        };
        // One tick per simulated minute; with scale 60 the period is 60000 / 60 = 1000 ms.
        sleepTimer.scheduleAtFixedRate(sleepTimerTask, 0, 60000/Settings.getInstance().scaleSleepTime);
    }

    @Override
    public void stopSleepUpdate() {
        if(sleepTimer!=null) {
            sleepTimer.cancel();
        }
    }

    /**
     * Unlike stopSleepUpdate, this also clears the samples, so the next startSleepUpdate resets
     * the counters and the start time.
     */
    public void stopSleepUpdateWithEndSleep() {
        if(sleepTimer!=null) {
            sleepTimer.cancel();
        }
        testSamples = new int[500];
        newSamplePlace = 0;
    }
}
