/*
 * Runs user-requested device scans over a DeviceScanner, caches found devices by address and
 * reports results and scan state to IDevScan listeners. scan() allows one session at a time, run
 * as a task on a shared thread pool. Scanner events arrive through scanStateChanged and
 * invokeDevFounded, which restart the scanner a limited number of times and fill the cache through
 * the filters. When the session ends, checkStateInvokeFounded reports cached devices that are
 * online and drops those that are not. Atomic flags and synchronized collections hold the state
 * shared across threads; after release() scanner state events are ignored, and failures go to the
 * subclass through invokeError.
 */
package com.britedex.widget.service.scan

import android.content.Context
import android.util.Log
import com.britedex.common.INotificationCallback
import com.britedex.neurosdk.Device
import com.britedex.neurosdk.DeviceScanner
import com.britedex.neurosdk.parameters.ParameterName
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.LazyThreadSafetyMode

abstract class DevScan(ctx: Context) {

    companion object {
        private const val TAG = "[DevScan]"
        private val TIME_SCAN_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5).toInt()
        /**
         * Caps the polling loop in scan() and also each per-device wait in
         * checkStateInvokeFounded.
         */
        private val TIME_SCAN_USER_MS = TimeUnit.SECONDS.toMillis(30).toInt()
        /**
         * getDeviceListReady serves the cache only this long after the last scan ended.
         */
        private val TIME_SCAN_CACHE_MS = TimeUnit.SECONDS.toMillis(20).toInt()
        private const val MAX_SCAN_COUNT = 2
    }

    var context: Context? = ctx
        private set

    /**
     * Set by release(); afterwards scanner state events are ignored.
     */
    private val scanRelease = AtomicBoolean()
    /**
     * True while the underlying scanner runs, unlike userScanStarted, which marks a session begun
     * by scan() and ended by stop() or the session's finally block.
     */
    private val scanStarted = AtomicBoolean()
    private val userScanStarted = AtomicBoolean()
    /**
     * Time the last scan ended; it is 0 until then, so getDeviceListReady returns an empty list
     * before any scan completes.
     */
    private val lastScanTime = AtomicLong()
    private val scanCounter = AtomicInteger(MAX_SCAN_COUNT)
    /**
     * Found devices keyed by address; only the first sighting of each address is stored, and the
     * map is cleared when a fresh scanner run starts.
     */
    private val scannerDevWrap = Collections.synchronizedMap(mutableMapOf<String, DevWrap>())
    /**
     * Shared by the session task, listener callbacks and per-device checks, so a session holds one
     * of the ten threads while it polls.
     */
    private val es = Executors.newFixedThreadPool(10)
    private val listeners = Collections.synchronizedList(mutableListOf<IDevScan>())
    private val filters = Collections.synchronizedList(mutableListOf<DevScanFilter>())

    val isScan: Boolean get() = scanStarted.get()

    private val scanStCb = object : INotificationCallback<Boolean> {
        override fun onNotify(sender: Any?, param: Boolean) {
            this@DevScan.scanStateChanged(param)
        }
    }

    private val scanDevFoundCb = object : INotificationCallback<Device> {
        override fun onNotify(sender: Any?, param: Device?) {
            param?.apply { invokeDevFounded(this) }
        }
    }

    /**
     * Created on first use; subscribing here routes scanner state changes to scanStateChanged and
     * found devices to invokeDevFounded.
     */
    private val scanner by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceScanner(context).apply {
            this.scanStateChanged.subscribe(scanStCb)
            this.deviceFound.subscribe(scanDevFoundCb)
        }
    }

    private fun executeTask(task: Runnable): Future<*> = es.submit(task)

    fun addListener(listener: IDevScan?, invokeCurrentState: Boolean) {
        listener ?: return
        listeners.add(listener)
        // The current state is delivered asynchronously on the pool, so it may arrive after
        // addListener returns.
        if (invokeCurrentState) executeTask { listener.stateScan(isScan) }
    }

    fun removeListener(listener: IDevScan?) {
        listener ?: return
        listeners.remove(listener)
    }

    private fun scanStateChanged(param: Boolean) {
        if (scanRelease.get()) return
        if (!param) {
            // restart the scan while the user scan is active and attempts remain
            if (scanCounter.getAndDecrement() != 0 && userScanStarted.get()) {
                // With the counter reset to 2, the first two stop events return 2 and 1 and
                // restart the scanner; the third returns 0, so the else branch marks the run
                // ended, which lets scan()'s polling loop exit.
                try {
                    scanStarted.lazySet(true)
                    scanner.startScan(TIME_SCAN_INTERVAL_MS)
                } catch (e: Exception) {
                    // A failed restart counts as the end of the scanner run.
                    invokeError(e)
                    scanStarted.lazySet(false)
                    lastScanTime.lazySet(System.currentTimeMillis())
                }
            } else {
                scanStarted.lazySet(false)
                lastScanTime.lazySet(System.currentTimeMillis())
            }
        } else scanStarted.lazySet(true)
    }

    private fun canDevFound(device: Device?): Boolean {
        if (device == null) return false
        // No filters means every device is accepted; otherwise each filter must accept the address
        // and the type derived from the device name.
        var accept = filters.isEmpty()
        if (!accept) {
            accept = true
            try {
                val adr = device.readParam(ParameterName.Address) as String?
                val dType = DevWrap.toDevType(
                    DevWrap.toDevDisplayName(
                        device.readParam(
                            ParameterName.Name
                        ) as String?
                    )
                )
                for (filter in filters) {
                    if (!filter.isSupported(adr, dType)) {
                        accept = false
                        break
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "canDevFound error", e)
            }
        }
        return accept
    }

    private fun invokeDevFounded(device: Device) {
        val address: String? = device.readParam(ParameterName.Address) as String?
        if (address != null && scannerDevWrap[address] == null && canDevFound(device)) {
            val devWrap = DevWrap(device, null)
            scannerDevWrap[address] = devWrap
        }
    }

    private fun invokeUserScanState(param: Boolean) {
        Log.d("[SCAN_STATE]", "Started: $param")
        // Only the end is stored here: scan() stores the start itself, so a stop() that comes
        // before the scan task runs is not undone when the task starts.
        if (!param) userScanStarted.lazySet(false)
        // Listeners are copied first so one that adds or removes listeners during its callback
        // does not disturb the iteration.
        executeTask { listeners.toMutableList().forEach { it.stateScan(param) } }
    }

    fun setFilter(adr: String?, type: DeviceType?) {
        filters.clear()
        filters.add(DevScanFilter(adr, type))
    }

    private val scanFuture = AtomicReference<Future<*>?>()
    fun scan(address: String?) {
        // getAndSet makes a second scan() during an active session do nothing.
        if (!userScanStarted.getAndSet(true)) {
            scanFuture.lazySet(
                executeTask {
                    try {
                        invokeUserScanState(true)
                        if (address != null) {
                            // A device the scanner already knows by this address is reported at
                            // once and the return skips the full scan; the finally block still
                            // stops the scanner and reports the end.
                            val finDev = scanner.findDeviceByAddress(address)
                            if (finDev != null) {
                                val adr = finDev.readParam(ParameterName.Address) as String?
                                if (adr != null && !scannerDevWrap.containsKey(adr)) {
                                    invokeDevFounded(finDev)
                                }
                                if (adr != null) {
                                    checkStateInvokeFounded(address)
                                    return@executeTask
                                }
                            }
                        }
                        // A scanner run already active is reused; only a fresh run clears the
                        // cache and restores the restart budget.
                        if (!scanStarted.getAndSet(true)) {
                            scannerDevWrap.clear()
                            scanCounter.lazySet(MAX_SCAN_COUNT)
                            scanner.startScan(TIME_SCAN_INTERVAL_MS)
                        }
                        val maxTmOut = System.currentTimeMillis() + TIME_SCAN_USER_MS
                        // Polls every 100 ms until stop() ends the session, the scanner finishes
                        // its last restart, or 30 s pass.
                        while (userScanStarted.get() && scanStarted.get() && maxTmOut > System.currentTimeMillis()) {
                            Thread.sleep(100)
                        }
                        // When address is null, every cached device is checked.
                        checkStateInvokeFounded(address)
                    } catch (e: Exception) {
                        invokeError(e)
                    } finally {
                        scanner.stopScan()
                        scanStarted.lazySet(false)
                        lastScanTime.lazySet(System.currentTimeMillis())
                        invokeUserScanState(false)
                        scanFuture.lazySet(null)
                    }
                }
            )
        }
    }

    private fun checkStateInvokeFounded(address: String? = null) {
        // Works on a snapshot so the per-device tasks can remove offline entries from the map.
        val devListCopy = scannerDevWrap.values.toList()
        if (devListCopy.isNotEmpty()) {
            val threads: MutableList<Future<*>> = Collections.synchronizedList(mutableListOf())
            devListCopy.forEach { devWrap ->
                if (address == null || address == devWrap.address) {
                    executeTask {
                        try {
                            if (devWrap.isOnlineDev()) {
                                listeners.toMutableList().forEach { it.founded(devWrap) }
                            } else {
                                scannerDevWrap.remove(devWrap.address)
                            }
                        } catch (e: Exception) {
                            invokeError(e)
                        }
                    }.apply { threads.add(this) }
                }
            }
            // Waits for each check in turn, up to 30 s each, ignoring timeouts and failures, so
            // this returns only after the listeners were called or the waits expired.
            threads.forEach { thr ->
                try {
                    thr.get(TIME_SCAN_USER_MS.toLong(), TimeUnit.MILLISECONDS)
                } catch (_: Exception) {
                }
            }
        }
    }

    fun stop() {
        // With no session active, listeners are still told the scan is off.
        if (!userScanStarted.getAndSet(false)) {
            invokeUserScanState(false)
        } else {
            try {
                // cancel(false) does not interrupt a running task; that task leaves its polling
                // loop on seeing userScanStarted false and runs its own cleanup, and the 250 ms
                // pause is longer than the loop's 100 ms poll.
                scanFuture.get()?.cancel(false)
                Thread.sleep(250)
            } catch (_: Exception) {
            } finally {
                scanFuture.lazySet(null)
            }
        }
    }

    fun getFoundedDev(address: String): DevWrap? = scannerDevWrap[address]

    fun getDeviceListReady(): List<DevWrap> =
        if (System.currentTimeMillis() - lastScanTime.get() < TIME_SCAN_CACHE_MS)
            scannerDevWrap.values.toList() else listOf()

    fun release() {
        try {
            scanRelease.lazySet(true)
            // Reading scanner here creates it if no scan ever ran; exceptions from stopping or
            // unsubscribing are swallowed.
            if (scanStarted.get()) scanner.stopScan()
            scanner.deviceFound.unsubscribe()
            scanner.scanStateChanged.unsubscribe()
            listeners.clear()
        } catch (_: Exception) {
        }
    }

    /**
     * Receives failures from scanner restarts, session tasks and per-device checks, often on a
     * pool thread.
     */
    protected abstract fun invokeError(ex: Exception)
}
