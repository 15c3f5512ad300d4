/*
 * Gets location ready to use in two stages: it checks a permission list and requests missing
 * entries, then asks Play services whether the device settings meet a low-power location request,
 * showing the resolution dialog when needed. enableGPS starts the flow. The host must pass
 * permission and activity results to onRequestPermissionsResult and onActivityResult. Those
 * methods look up the pending IGPSCallback in permListeners by request code, then either re-enter
 * enableGPS or report the outcome. IGPSCallback methods are invoked only through es, never on the
 * thread that triggered them.
 */
package com.britedex.widget.gps

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.SparseArray

import androidx.annotation.CallSuper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.britedex.widget.util.FormUtil
import com.britedex.widget.util.MathUtil

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

open class GPSProviderImpl : LocationCallback(),
        IGPSProvider, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Pending callbacks keyed by request code, each removed when its result is handled; every
     * settings dialog uses REQUEST_CHECK_SETTINGS, so a second pending one overwrites the first.
     */
    private val permListeners = SparseArray<PermissionWrap>()
    @TargetApi(Build.VERSION_CODES.M)
    private var GPS_PERM = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION
        )
    } else {
        arrayOf()
    }
    /**
     * Built on the first settings check that reaches it and reused afterwards; release disconnects
     * it but keeps the reference.
     */
    protected var googleApiClient: GoogleApiClient? = null
    /**
     * Every apply and cancel call is posted here, so callers are notified off the UI and Play
     * services threads.
     */
    private val es = ScheduledThreadPoolExecutor(8)

    override val isGPSEnabled: Boolean
        get() {
            // True if either the GPS or the network provider is on; a missing activity or any
            // exception gives false.
            var isReady = false
            try {
                val activity = FormUtil.i()?.activity
                val lm = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                if (lm != null) {
                    isReady = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                }
            } catch (ex: Exception) {
                isReady = false
            }

            return isReady
        }

    override val isPermissionReady: Boolean
        get() {
            val activity = FormUtil.i()?.activity
            if (activity != null) {
                var noPerm = false
                // Only the three listed permissions are checked; any other entry is skipped, so it
                // can never make this false.
                for (perm in getPerm()) {
                    when (perm) {
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                        -> {
                            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                                noPerm = true
                                break
                            }
                        }
                    }
                }
                return !noPerm
            }
            // Without an activity, permissions count as not ready.
            return false
        }

    protected fun getPerm(): Array<String> {
        return GPS_PERM
    }

    /**
     * Replaces the list for later checks and requests; pending entries keep the list captured in
     * their PermissionWrap.
     */
    protected fun setPerm(gpsPerm: Array<String> ) {
        GPS_PERM = gpsPerm
    }
    @CallSuper
    protected open fun executePermApply(permissionResult: IGPSCallback?) {
        // A null callback means no one is notified.
        if (permissionResult == null) return
        es.execute { permissionResult.apply() }
    }

    @CallSuper
    protected open fun executePermCancel(permissionResult: IGPSCallback?) {
        if (permissionResult == null) return
        es.execute { permissionResult.cancel() }
    }

    @TargetApi(23)
    private fun checkGPSPerm(moduleResult: IGPSCallback?): Boolean {
        val activity = FormUtil.i()?.activity
        if (activity != null) {
            if (!isPermissionReady) {
                // With a null callback nothing is registered, so the later result for this code
                // finds no entry and is ignored.
                var permId = PERMISSION_GPS
                moduleResult?.let {
                    // Pick a free request code within the valid range
                    while (permListeners.indexOfKey(permId) >= 0 || permId >= 0xFFFF || permId <= 0) {
                        // Example: on a first call 173 is free and kept; while 173 is still
                        // pending, values are drawn until one lies in 1..65534 and has no entry.
                        permId = MathUtil.newID()
                    }
                    permListeners.put(permId, PermissionWrap(moduleResult, getPerm()))
                }
                // Blocks the calling thread for 500 ms before the request is posted to the UI
                // thread.
                Thread.sleep(500)
                FormUtil.i()?.runOnUiThread {
                    // Read again inside the UI task so the request is made only if an activity
                    // still exists when the task runs.
                    val activity = FormUtil.i()?.activity
                    if (activity != null) {
                        ActivityCompat.requestPermissions(activity, getPerm(), permId)
                    }
                }
                return false
            }
            return true
        }
        executePermCancel(moduleResult)
        return false
    }

    override fun enableGPS(callback: IGPSCallback?) {
        if (isGPSEnabled && isPermissionReady) {
            // Both checks already pass, so apply is sent without touching settings or the client.
            executePermApply(callback)
        } else if (this.checkGPSPerm(callback)) {
            // Reached only when permissions are granted; the settings check then decides whether
            // the dialog is needed.
            val activity = FormUtil.i()?.activity
            if (activity != null) {
                if (googleApiClient == null) {
                    googleApiClient = GoogleApiClient.Builder(activity)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API).build()
                }
                googleApiClient?.connect()
                val locationRequest = createLocationRequest()
                val mBuilder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                // false leaves the dialog's option to decline permanently; setNeedBle(true) also
                // asks for Bluetooth scanning to be enabled.
                mBuilder.setAlwaysShow(false)
                mBuilder.setNeedBle(true)
                val result = LocationServices.getSettingsClient(activity).checkLocationSettings(mBuilder.build())
                // RESOLUTION_REQUIRED asks the user; any other failure cancels. Success calls
                // neither apply nor cancel.
                result.addOnCompleteListener { task ->
                    try {
                        task.getResult(ApiException::class.java)
                    } catch (exception: ApiException) {
                        when (exception.statusCode) {
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                                try {
                                    // Cast to a resolvable exception.
                                    val resolvable = exception as ResolvableApiException

                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    val activity = FormUtil.i()?.activity
                                    if (activity != null) {
                                        // Registered before the dialog starts so onActivityResult
                                        // can find this callback under REQUEST_CHECK_SETTINGS.
                                        permListeners.put(REQUEST_CHECK_SETTINGS, PermissionWrap(callback, getPerm()))
                                        resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS)
                                    }

                                } catch (e: IntentSender.SendIntentException) {
                                    // Ignore the error.
                                } catch (e: ClassCastException) {
                                    // Ignore the error.
                                }

                            }
                            else -> executePermCancel(callback)
                        }
                    }
                }
            }
        }
    }

    /**
     * Five-minute interval at low-power priority; an override changes what the settings check
     * demands.
     */
    protected open fun createLocationRequest(): LocationRequest {
        return LocationRequest.create()
                .setInterval(TimeUnit.MINUTES.toMillis(5))
                .setFastestInterval(TimeUnit.MINUTES.toMillis(5))
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
    }
    /**
     * Handles only REQUEST_CHECK_SETTINGS with RESULT_OK or RESULT_CANCELED; any other result code
     * leaves the entry registered.
     */
    internal fun onActivityResult(requestCode: Int, resultCode: Int) {
        if (permListeners.indexOfKey(requestCode) < 0) return
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val wrappedD = permListeners.get(requestCode)
                    permListeners.delete(requestCode)
                    executePermApply(wrappedD.permissionResult)
                }
                Activity.RESULT_CANCELED -> {
                    val wrappedD = permListeners.get(requestCode)
                    permListeners.delete(requestCode)
                    executePermCancel(wrappedD.permissionResult)
                }
            }
        }
    }

    /**
     * Rechecks each captured permission against the application context rather than reading
     * grantResults. If all are granted, it re-enters enableGPS, which then goes on to the settings
     * check. Without an application context the entry stays registered.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permListeners.indexOfKey(requestCode) < 0) return
        val activity = FormUtil.getApplicationContext()
        if (activity != null) {
            val wrappedD = permListeners.get(requestCode)
            permListeners.delete(requestCode)
            // An empty or missing list cancels instead of retrying.
            if (wrappedD.perm == null || wrappedD.perm.isEmpty()) {
                executePermCancel(wrappedD.permissionResult)
                return
            }
            for (perm in wrappedD.perm) {
                when (perm) {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                    -> {
                        // The first listed permission still missing cancels and stops; unlisted
                        // names are skipped as in isPermissionReady.
                        if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                            executePermCancel(wrappedD.permissionResult)
                            return
                        }
                    }
                }
            }
            enableGPS(wrappedD.permissionResult)
        }
    }
    internal fun release() {
        // Acts only on a connected client; the reference stays set, so a later enableGPS
        // reconnects the same client.
        if (googleApiClient != null && googleApiClient!!.isConnected) {
            googleApiClient?.unregisterConnectionCallbacks(this)
            googleApiClient?.disconnect()
        }
    }
    /**
     * Connection events are not acted on; outcomes come only from the settings task and the
     * forwarded results.
     */
    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onConnected(p0: Bundle?) {
    }
    /**
     * Pairs a pending callback with the permission list current at request time.
     */
    private inner class PermissionWrap constructor(val permissionResult: IGPSCallback?, val perm: Array<String>?)
    companion object {

        private const val TAG = "[GPSHelper]"
        /**
         * Default permission request code, kept unless it is already pending.
         */
        private var PERMISSION_GPS = 173
        /**
         * Request code for the settings dialog, matched in onActivityResult.
         */
        const val REQUEST_CHECK_SETTINGS = 73
    }
}
