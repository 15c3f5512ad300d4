/*
 * Pairs a string key with either an EegIndex or an int; each constructor fills one of them and
 * leaves the other at null or zero.
 */
package com.valdelin.demo;

import com.britedex.extensions.channels.eeg.EegIndex;

public class SignalInfo {
    SignalInfo() {}
    SignalInfo(String key, EegIndex eegIndexValue) {
        this.key = key;
        this.eegIndexValue = eegIndexValue;
    }
    SignalInfo(String key, int index) {
        this.key = key;
        this.value = index;
    }
    public String key;
    public int value;
    public EegIndex eegIndexValue;
}
