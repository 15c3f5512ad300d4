/*
 * Starts the app and follows the device service's foreground notification, read from the shadow
 * NotificationManager under id 2018. It sends blind messages, taps the content intent, clears the
 * messages, stops the service and starts it again two ways. text reads the notification's short
 * text and notification returns the whole notification, so each step can check both the latest
 * message and the stacked big text.
 */
package com.britedex.widget.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.britedex.widget.R;
import com.britedex.widget.notify.NotifyBlindActivity;
import com.valdelin.demo.AndroidHost;
import com.valdelin.demo.MonitoringActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Jobs: the device service starts, shows its foreground notification, carries blind messages and
 * stops; tapping the notification brings the app to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void serviceRunsWithNotificationsAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.startApp(null);
        assertTrue(AndroidHost.runUntil(WidgetEngine::isServiceRunning, 5000));
        // With no blind message, the text is the open-app string.
        assertEquals(app.getString(R.string.msg_open_app), text(app));

        // One message comes from a string resource with an argument and one is plain; 200 ms later
        // the short text shows the latest.
        WidgetEngine.sentNotifyBlind(R.string.txt_version_code, "2.5");
        WidgetEngine.sentNotifyBlind("Electrode T3 detached");
        AndroidHost.run(200);
        assertEquals("Electrode T3 detached", text(app));
        // The big text lists messages newest first, one per line, with the open-app string last.
        assertEquals("Electrode T3 detached\nVersion 2.5\n" + app.getString(R.string.msg_open_app),
                notification(app).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Sending the content intent first opens NotifyBlindActivity, which then gives way to
        // MonitoringActivity within 3000 ms.
        notification(app).contentIntent.send();
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof NotifyBlindActivity, 2000));
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof MonitoringActivity, 3000));

        // clearBlind drops the messages, so the text returns to the open-app string.
        WidgetEngine.clearBlind();
        AndroidHost.run(200);
        assertEquals(app.getString(R.string.msg_open_app), text(app));

        // The test waits until the service reports stopped before starting it again.
        WidgetEngine.stopService(false);
        assertTrue(AndroidHost.runUntil(() -> !WidgetEngine.isServiceRunning(), 5000));
        // startServiceSync starts the service and waits for it only once it runs in the foreground.
        WidgetEngine.startService();
        assertTrue(AndroidHost.runUntil(WidgetEngine::isServiceRunning, 5000));
        // startServiceSync is called while the service already runs and may block, so it runs on
        // its own executor; it must return true and leave the top activity open.
        Future<Boolean> sync = Executors.newSingleThreadExecutor().submit(() -> WidgetEngine.startServiceSync());
        assertTrue(AndroidHost.runUntil(sync::isDone, 20000));
        assertTrue(sync.get());
        assertFalse(AndroidHost.top().isFinishing());
    }

    private static Notification notification(Application app) {
        // Returns the notification posted under id 2018.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2018);
    }

    private static String text(Application app) {
        return notification(app).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
