/*
 * Picks whether SleepGraphView shows live samples and startTime, or an earlier window from
 * showPreviousGraph.
 */
package com.valdelin.demo.ui;

public enum SleepViewMode {
    Current, Previous
}
