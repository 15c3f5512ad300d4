/*
 * Holds the app-wide IGPSProvider, starting with a GPSProviderImpl; swapping providers atomically
 * releases a replaced GPSProviderImpl.
 */
package com.britedex.widget.gps

import java.util.concurrent.atomic.AtomicReference

object GPSHolder {
    private val gpsProvider = AtomicReference<IGPSProvider>(GPSProviderImpl())

    @JvmStatic
    fun setGPSProvider(provider: IGPSProvider) {
        val oldProvider = gpsProvider.getAndSet(provider)
        if (oldProvider is GPSProviderImpl) oldProvider.release()
    }

    @JvmStatic
    fun getProvider(): IGPSProvider {
        return gpsProvider.get()
    }
}
