/*
 * Contract for enabling location and reporting whether providers and permissions are ready.
 */
package com.britedex.widget.gps

interface IGPSProvider {

    fun enableGPS(callback: IGPSCallback?)

    val isGPSEnabled: Boolean

    val isPermissionReady: Boolean
}
