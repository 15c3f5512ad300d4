/*
 * Holds one sleep record for Gson. Each field maps to the JSON key named in its @SerializedName,
 * and @Expose includes it in both reading and writing when Gson is set to require that annotation.
 * The class has only plain getters and setters, with no checks or derived values.
 */
package com.valdelin.demo.sleepdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SleepData {
    /**
     * Every field is a boxed type, so a key missing from the JSON leaves null rather than zero;
     * callers must check before unboxing.
     */
    @Expose
    @SerializedName("time")
    private Long time;
    @Expose
    @SerializedName("hours")
    private Integer hours;
    @Expose
    @SerializedName("awake")
    private Long awake;
    @Expose
    @SerializedName("lightsleep")
    private Long lightsleep;
    @Expose
    @SerializedName("deepsleep")
    private Long deepsleep;
    @Expose
    @SerializedName("sleepingtimestart")
    private Long sleepingtimestart;
    @Expose
    @SerializedName("sleepingtimestop")
    private Long sleepingtimestop;
    @Expose
    @SerializedName("quality")
    private Integer quality;
    @Expose
    @SerializedName("duration")
    private Long duration;
    @Expose
    @SerializedName("fellasleep")
    private Long fellasleep;
    /**
     * Starts as null, not an empty list, and stays null when the JSON has no samples key.
     */
    @Expose
    @SerializedName("samples")
    private List<Integer> samples = null;

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getHours() {
        return hours;
    }

    public void setHours(Integer hours) {
        this.hours = hours;
    }

    public Long getAwake() {
        return awake;
    }

    public void setAwake(Long awake) {
        this.awake = awake;
    }

    public Long getLightsleep() {
        return lightsleep;
    }

    public void setLightsleep(Long lightsleep) {
        this.lightsleep = lightsleep;
    }

    public Long getDeepsleep() {
        return deepsleep;
    }

    public void setDeepsleep(Long deepsleep) {
        this.deepsleep = deepsleep;
    }

    public Long getSleepingtimestart() {
        return sleepingtimestart;
    }

    public void setSleepingtimestart(Long sleepingtimestart) {
        this.sleepingtimestart = sleepingtimestart;
    }

    public Long getSleepingtimestop() {
        return sleepingtimestop;
    }

    public void setSleepingtimestop(Long sleepingtimestop) {
        this.sleepingtimestop = sleepingtimestop;
    }

    public Integer getQuality() {
        return quality;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getFellasleep() {
        return fellasleep;
    }

    public void setFellasleep(Long fellasleep) {
        this.fellasleep = fellasleep;
    }

    /**
     * Returns the stored list itself, so changes made through it change this record.
     */
    public List<Integer> getSamples() {
        return samples;
    }

    /**
     * Keeps the given list by reference; null is accepted and simply stored.
     */
    public void setSamples(List<Integer> samples) {
        this.samples = samples;
    }
}
