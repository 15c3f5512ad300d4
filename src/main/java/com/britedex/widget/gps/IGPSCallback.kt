/*
 * Outcome hooks that GPSProviderImpl runs on its thread pool after enableGPS.
 */
package com.britedex.widget.gps

interface IGPSCallback {

    fun apply()

    fun cancel()

}
