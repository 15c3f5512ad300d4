/*
 * Writes the earlier-session state with restore switched off before the app starts, lets
 * AndroidHost run for 25000 ms, then checks that the headband is still not connected.
 */
package com.britedex.widget.engine;

import static org.junit.Assert.assertFalse;

import com.valdelin.demo.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: with setRestorePrevConnection(false) the headband of an earlier session stays
 * disconnected at start.
 */
@RunWith(RobolectricTestRunner.class)
public class NoRestoreConnectionTest {

    @Test
    public void earlierHeadbandStaysDisconnected() throws Exception {
        // The flag is set before earlierSession and startApp, so it is in force when start-up
        // decides whether to reconnect.
        WidgetEngine.setRestorePrevConnection(false);
        RestoreConnectionTest.earlierSession();
        AndroidHost.startApp(null);
        AndroidHost.run(25000);
        assertFalse(WidgetEngine.isSelectedDevConnected());
    }
}
