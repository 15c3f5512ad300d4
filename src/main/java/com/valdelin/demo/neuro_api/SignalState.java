/*
 * Outcomes reported for start and stop requests: success, or failure while connected or
 * disconnected.
 */
package com.valdelin.demo.neuro_api;

public enum SignalState {
    SIGNAL_STARTED,
    SIGNAL_STOPPED,
    SIGNAL_NSTARTED_DISCONNECTED,
    SIGNAL_NSTARTRD_CONNECTED,
    SIGNAL_NSTOPPED_DISCONNECTED,
    SIGNAL_NSTOPPED_CONNECTED
}
