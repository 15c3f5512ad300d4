/*
 * Enumerates seven monitoring modes, one of them named Default.
 */
package com.valdelin.demo.utils;

public enum MonitoringType {
    SignalMonitoring,
    Meditation,
    Sleep,
    StateMonitoring,
    Profile,
    Mapping,
    Default,
}
