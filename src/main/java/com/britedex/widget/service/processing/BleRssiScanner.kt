/*
 * Tracks which Bluetooth LE addresses were heard recently with enough signal. An atomic flag
 * guards start and stop, so repeated calls issue at most one scan. Each scan result stores its
 * RSSI and a timestamp in a per-address DevState. isOnlineRssi then reports online only for a
 * reading of at least -110 dBm taken within ten seconds, and unknown addresses count as offline.
 */
package com.britedex.widget.service.processing

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.britedex.widget.util.FormUtil
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class BleRssiScanner {
    /**
     * Keyed by device address. Each entry is created on first sighting, and this class never
     * removes one.
     */
    private val devMap: MutableMap<String, DevState> =
        Collections.synchronizedMap(LinkedHashMap<String, DevState>())
    private val bleScanning = AtomicBoolean()
    /**
     * Resolved on first use without locking. A missing context or service leaves it null, which
     * turns every scan call into a no-op.
     */
    private val bluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) {
        (FormUtil.getApplicationContext()?.getSystemService(
            Context.BLUETOOTH_SERVICE
        ) as BluetoothManager?)?.adapter
    }

    fun start() {
        // getAndSet makes repeated or concurrent start calls begin scanning only once.
        if (!bleScanning.getAndSet(true)) {
            bluetoothAdapter?.bluetoothLeScanner?.flushPendingScanResults(scanProcessCallback)
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanProcessCallback)
        }
    }

    fun stop() {
        if (bleScanning.getAndSet(false)) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanProcessCallback)
        }
    }

    fun isOnlineRssi(address: String): Boolean {
        val state = devMap.get(address)
        return state != null && state.isOnline()
    }

    fun setRssi(address: String, rssiVal: Int) {
        // Creates the state the first time an address is seen; later calls reuse it.
        if (devMap.get(address) == null) {
            val state = DevState(address)
            devMap.put(address, state)
        }
        val state = devMap.get(address)
        if (state != null) {
            state.setRssi(rssiVal)
        }
    }

    private val scanProcessCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            // Clears the flag so a later start call can attempt scanning again.
            bleScanning.lazySet(false)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val adr = result?.device?.address
            if (adr != null) {
                setRssi(adr, result.rssi)
            }
        }
    }

    /**
     * A new state reads as no signal until setRssi runs, because its timestamp of 0 is always
     * older than ten seconds.
     */
    private class DevState(val address: String, rssiVal: Int = Int.MIN_VALUE) {
        private val rssi: AtomicInteger = AtomicInteger(rssiVal)
        private val lastRssiUpdate = AtomicLong()

        fun setRssi(rssiVal: Int) {
            rssi.lazySet(rssiVal)
            lastRssiUpdate.lazySet(System.currentTimeMillis())
        }

        // A reading older than MAX_SPENT_TIME_RSSI_MS counts as no signal
        fun getRssi() =
            if (System.currentTimeMillis() - lastRssiUpdate.get() < MAX_SPENT_TIME_RSSI_MS) rssi.get() else Int.MIN_VALUE

        /**
         * For example, -95 heard five seconds ago is online, while -115, or any reading older than
         * ten seconds, is not.
         */
        fun isOnline() = getRssi() >= MIN_RSSI_DB

        companion object {
            private const val MAX_SPENT_TIME_RSSI_MS = 10 * 1000
            private const val MIN_RSSI_DB = -110
        }
    }
}
