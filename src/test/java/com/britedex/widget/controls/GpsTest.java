/*
 * Drives the provider returned by GPSHolder against an activity built by Robolectric, toggling
 * location providers through the shadow LocationManager. The test first checks that isGPSEnabled
 * follows the network provider as well as the GPS provider. It then calls answer twice: once
 * refusing and once granting the permission request that enableGPS raises. answer runs enableGPS
 * on its own thread and waits through AndroidHost.runUntil for a new request. It then replays the
 * reply through the activity's result dispatch and collects the callback's word from a queue. The
 * refusal has to come first, because a permission granted in the shadow application stays granted
 * for the rest of the test.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.britedex.widget.gps.GPSHolder;
import com.britedex.widget.gps.IGPSCallback;
import com.britedex.widget.gps.IGPSProvider;
import com.britedex.widget.presenter.ActivityBase;
import com.valdelin.demo.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job: before a scan the GPS provider tells whether location is on and its permissions granted,
 * and asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @Test
    public void gpsProviderReportsLocationAndAsksForPermission() throws Exception {
        ActivityBase form = Robolectric.buildActivity(ActivityBase.class).setup().get();
        LocationManager location = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, isGPSEnabled must report false.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        IGPSProvider gps = GPSHolder.getProvider();
        assertFalse(gps.isGPSEnabled());
        // Turning on only the network provider makes isGPSEnabled true, so the check accepts
        // either provider, not just GPS.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(gps.isGPSEnabled());
        // Nothing has been granted in the shadow application yet, so the provider is not ready.
        assertFalse(gps.isPermissionReady());

        // Refused: the callback is cancelled. Granted: enableGPS runs again, finds location on
        // and applies.
        assertEquals("cancel", answer(form, false));
        assertEquals("apply", answer(form, true));
        // After the grant, the shadow application holds the requested permissions, so the provider
        // now reports ready.
        assertTrue(gps.isPermissionReady());
    }

    /** Calls enableGPS as the scan does, off the main thread, and answers the permission request. */
    private static String answer(Activity form, boolean grant) throws Exception {
        // The queue carries the callback's answer from the worker thread back to the test thread.
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        // The previous request is kept so the wait below can spot a new request by reference, even
        // when it asks for the same permissions as before.
        ShadowActivity.PermissionsRequest before = shadowOf(form).getLastRequestedPermission();
        // enableGPS is called on a separate thread so the test thread stays free to wait for the
        // request and answer it.
        new Thread(() -> GPSHolder.getProvider().enableGPS(new IGPSCallback() {
            @Override
            public void apply() {
                result.add("apply");
            }

            @Override
            public void cancel() {
                result.add("cancel");
            }
        })).start();
        // Fails if no new permission request appears within 5000 ms.
        assertTrue(AndroidHost.runUntil(() -> shadowOf(form).getLastRequestedPermission() != before, 5000));
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        if (grant) {
            // The grant is made in the shadow application before the result is dispatched, so when
            // enableGPS checks again it finds the permission held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Answered as the system answers: through the activity's result dispatch.
        int[] results = {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
        // The names and the matching results travel in the extras that the platform's
        // permission-result dispatch reads, so the activity sees an ordinary permission answer.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(form).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        // Returns "apply" or "cancel", or null if neither callback fires within five seconds,
        // which makes the caller's assertEquals fail.
        return result.poll(5, TimeUnit.SECONDS);
    }
}
