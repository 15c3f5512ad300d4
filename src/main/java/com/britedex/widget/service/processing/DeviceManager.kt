/*
 * Coordinates Bluetooth devices. A DevScan feeds found DevWrap objects into a cache, and a second
 * map of DevConf entries, keyed by address, holds the devices currently being worked with
 * ("process" devices) along with their user callbacks. Channel-data callbacks are recorded in
 * nested maps keyed by address (null standing for every device), channel type and channel id. They
 * are attached to a DevConf when its signal starts and detached when it stops. Electrode quality
 * comes from an ElectrodeState or a Resistance channel and is forwarded to each device's callbacks
 * as DevElState. init must run before scanning, and Bluetooth enabling runs on a small thread pool
 * that waits for the adapter and location services before a scan starts.
 */
package com.britedex.widget.service.processing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.annotation.StringRes
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.neurosdk.channels.ElectrodeState
import com.britedex.widget.R
import com.britedex.widget.gps.GPSHolder
import com.britedex.widget.gps.IGPSCallback
import com.britedex.widget.service.conf.DevConf
import com.britedex.widget.service.conf.IDevConfigManager
import com.britedex.widget.service.disp.DevDisplayStatus
import com.britedex.widget.service.models.ChannelCustomType
import com.britedex.widget.service.models.DevElState
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.models.IChannelData
import com.britedex.widget.service.models.IChannelDesc
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.service.models.IDevCallbackState
import com.britedex.widget.service.models.IDeviceConfigure
import com.britedex.widget.service.scan.DevScan
import com.britedex.widget.service.scan.DevScanFilter
import com.britedex.widget.service.scan.IDevScan
import com.britedex.widget.util.FormUtil
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock

/**
 * Most public methods need init to have run first: without a scan, getDevWrap returns null for
 * every address, so process devices are skipped everywhere, and startScan, addScan and
 * setScanFilter do nothing.
 */
class DeviceManager {

    companion object {
        private const val TAG = "[DeviceManager]"

        /**
         * Thresholds for the last resistance sample of a channel. A value above 1.0 and up to
         * 600000 is Normal, above 600000 and up to 1000000 is HighResistance, and anything else is
         * Detached. For example, 450000 gives Normal, 750000 gives HighResistance, and both
         * exactly 1.0 and 2000000 give Detached.
         */
        private const val RESISTANCE_NORMAL_MAX = 600000.0
        private const val RESISTANCE_NORMAL_MIN = 1.0
        private const val RESISTANCE_HI = 1000000.0
    }

    //region Fields

    internal var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Source of found devices. getDevWrap resolves every address through it rather than through
     * devMap, and init replaces it when a different Context is passed.
     */
    private var scan: DevScan? = null

    /**
     * When set, it supplies each DevConf.devConf through updateConfigure before channels are
     * described, started or stopped. When null, the existing devConf is kept unchanged.
     */
    var devConfigManager: IDevConfigManager? = null

    /**
     * Receives the process devices through addUserDev and setUserDev, and looks up their DevWrap
     * through this manager. Created once by init.
     */
    private var devDisplayStatus: DevDisplayStatus? = null

    /**
     * Cache of devices reported by the scan, keyed by address. putDev keeps the first entry for an
     * address and ignores later ones, and getDeviceList returns a copy of its values.
     */
    private val devMap: MutableMap<String?, DevWrap> =
        Collections.synchronizedMap(mutableMapOf())

    /**
     * Devices currently in use, keyed by address. devProcessList exposes a live view of its
     * values, and clearDevProcess empties the map completely, so setDeviceProcess must re-add the
     * entries it keeps afterwards.
     */
    private val devProcess: MutableMap<String?, DevConf> =
        Collections.synchronizedMap(mutableMapOf())

    /**
     * Futures of submitted tasks. executeTask prunes finished ones before adding a new one, and
     * shutdownTask cancels those still pending.
     */
    private val thTasks: MutableList<Future<*>> = Collections.synchronizedList(mutableListOf())
    /**
     * Fixed pool of five threads that runs the blocking Bluetooth-enable work, so the waits and
     * sleeps stay off the caller's thread.
     */
    private val es: ExecutorService = Executors.newFixedThreadPool(5)
    /**
     * Fair lock that keeps pruning, submitting and cancelling of thTasks from interleaving.
     */
    private val lockTask: ReentrantLock = java.util.concurrent.locks.ReentrantLock(true)

    /**
     * Lazily created shared listeners, one per electrode source. The same instance has to be used
     * for both adding and removing, because removeChannelDataListener identifies a listener by the
     * object passed in.
     */
    private var channelDataElStCallibri: IChannelData<ElectrodeState>? = null
    private var channelDataElStBB: IChannelData<Double>? = null

    /**
     * Callback registry: address (null = all devices) to channel type to channel id to a list of
     * callbacks. Entries persist across signal start and stop, so startChannelData can re-attach
     * them on every start.
     */
    private val devDataCallback: MutableMap<String?, MutableMap<ChannelType, MutableMap<String?, MutableList<IChannelData<*>>>>> =
        LinkedHashMap()

    /**
     * Same layout as devDataCallback, but keyed by ChannelCustomType for custom channels.
     */
    private val devDataCustomCallback: MutableMap<String?, MutableMap<ChannelCustomType, MutableMap<String?, MutableList<IChannelData<*>>>>> =
        LinkedHashMap()

    /**
     * Connection-state listeners that are also attached to each device wrapper in later
     * setDeviceProcess calls, unlike those added through addConnectionStateCallback.
     */
    private val callbackStatesPermanent: MutableList<IDevCallbackState> =
        Collections.synchronizedList(mutableListOf())

    //endregion

    internal fun init(context: Context): Boolean {
        // Returns true when a Bluetooth adapter is available, either cached from an earlier call
        // or obtained from BluetoothManager now. Scan and display-status creation do not affect
        // the result.
        var state = false

        // The scan is bound to a Context, so a new Context releases the old scan and builds a new
        // one. The same Context keeps the existing scan and its listeners.
        if (scan == null || scan?.context !== context) {
            this.scan?.release()
            scan = object : DevScan(context) {
                override fun invokeError(ex: Exception) {
                    this@DeviceManager.invokeError(R.string.msg_error_dev_scanning, ex)
                }
            }

            // When a scan begins, the cached and process devices are cleared, and each device
            // found afterwards is cached through putDev. false means this listener is not sent the
            // scan's current state on registration.
            scan?.addListener(object : IDevScan {
                override fun stateScan(scanning: Boolean) {
                    if (scanning) {
                        clearDeviceList()
                    }
                }

                override fun founded(device: DevWrap) {
                    putDev(device)
                }
            }, false)
        }

        // The adapter is looked up only once. After that, later calls report true without checking
        // the system again.
        if (bluetoothAdapter == null) {
            val btManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = btManager.adapter
            state = bluetoothAdapter != null
        } else {
            state = true
        }

        // Built once. It resolves a DevConf to its DevWrap through this manager, so display status
        // follows the current scan.
        if (devDisplayStatus == null) {
            devDisplayStatus = object : DevDisplayStatus() {
                override fun getDevWrap(devConf: DevConf): DevWrap? {
                    return this@DeviceManager.getDevWrap(devConf)
                }
            }
        }

        return state
    }

    //region Utils

    private fun clearDevWrap() {
        // Disconnects every cached wrapper before emptying the cache, so no connection stays open
        // without a reference.
        for (dev in devMap.values) {
            dev.disconnect()
        }
        devMap.clear()
    }

    private fun invokeError(@StringRes msgId: Int?, ex: Exception?) {
        // Nothing is shown if FormUtil.i() yields null.
        val errDialog = FormUtil.i()
        errDialog?.displayError(msgId, ex)
    }

    internal fun invokeErrorBleOn(ex: Exception?) {
        invokeError(R.string.msg_error_ble_on, ex)
    }

    private fun putDev(dev: DevWrap?) {
        // Devices with a null or empty address are skipped, and a duplicate address keeps the
        // first wrapper.
        if (dev == null || TextUtils.isEmpty(dev.address) || devMap.containsKey(dev.address)) {
            return
        }
        devMap[dev.address] = dev
    }

    private fun putDevConf(conf: DevConf?) {
        // An existing entry for the address is kept, so the new conf is not registered with
        // devDisplayStatus. The address is asserted non-null when stored.
        if (conf == null || devProcess.containsKey(conf.adr)) {
            return
        }
        devProcess[conf.adr!!] = conf
        devDisplayStatus?.addUserDev(conf)
    }

    private fun executeTask(runnable: Runnable) {
        try {
            lockTask.lock()
            // Iterates over a copy so that finished futures can be removed from the list during
            // the loop.
            for (task in ArrayList(thTasks)) {
                if (task.isCancelled || task.isDone) {
                    thTasks.remove(task)
                }
            }
            // Submission happens under the same lock as the pruning, so shutdownTask cannot clear
            // the list between the two steps.
            thTasks.add(es.submit(runnable))
        } finally {
            lockTask.unlock()
        }
    }

    private fun shutdownTask() {
        try {
            lockTask.lock()
            // The list is snapshotted and cleared first, then each pending future is cancelled
            // with interruption so blocking sleeps in enabledBle end early.
            val list = ArrayList(thTasks)
            thTasks.clear()
            for (task in list) {
                if (!task.isCancelled && !task.isDone) {
                    task.cancel(true)
                }
            }
        } finally {
            lockTask.unlock()
        }
    }

    internal fun isBleNotReady(): Boolean {
        // true while no adapter is known, or while its state is anything other than STATE_ON,
        // including the turning-on transition.
        return bluetoothAdapter == null || bluetoothAdapter!!.state != BluetoothAdapter.STATE_ON
    }

    internal fun isGPSNeedEnabled(): Boolean {
        val mainActivity = FormUtil.i()?.activity
        // Below API 23 this is always false. From API 23 it is true when FormUtil.i() yields no
        // activity, when the GPS provider lacks permission, or when GPS is off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (mainActivity == null || !GPSHolder.getProvider().isPermissionReady || !GPSHolder.getProvider().isGPSEnabled)
    }

    private fun enabledBle(bleReady: IBleReady?) {
        // Runs on the pool because it sleeps while waiting. If FormUtil.i() yields null, no
        // permission request is made and neither ready nor failed is called.
        executeTask(object : Runnable {
            override fun run() {
                // apply runs after permission is granted, and cancel after it is refused. Every
                // path through apply ends in exactly one of ready or failed.
                FormUtil.i()?.invokePermBle(object : FormUtil.IPermissionResult {
                    override fun apply() {
                        Log.d("[BLE_PERM]", "[apply]")

                        // Waits for init to supply the adapter. The loop checks n from 20 down to
                        // 0, so there are at most 21 sleeps of 100 ms, about 2.1 seconds, before
                        // giving up.
                        var n = 20
                        while ((bluetoothAdapter == null && (!Thread.currentThread()
                                .isInterrupted()) && n-- >= 0)
                        ) {
                            Thread.sleep(100)
                        }

                        if (bluetoothAdapter == null) {
                            invokeErrorBleOn(null)
                            bleReady?.failed()
                            return
                        }
                        val btAdapter = bluetoothAdapter!!
                        if (!btAdapter.isEnabled) {
                            // If enable is refused, it is retried once after 100 ms, and a second
                            // refusal reports the error. An adapter that is already on only has
                            // any running discovery cancelled, so a new scan is not competing with
                            // it.
                            val state = btAdapter.enable()
                            if (!state) {
                                Thread.sleep(100)
                                if (!btAdapter.enable()) {
                                    invokeErrorBleOn(null)
                                    bleReady?.failed()
                                    return
                                }
                            }
                        } else if (btAdapter.isDiscovering) {
                            btAdapter.cancelDiscovery()
                        }
                        // The adapter has at most 251 sleeps of 100 ms, roughly 25 seconds, to
                        // reach STATE_ON. Interruption ends the wait early.
                        n = 250

                        try {
                            while (isBleNotReady() && n-- >= 0 && !Thread.currentThread()
                                    .isInterrupted()) {
                                Thread.sleep(100)
                            }
                        } catch (ex: Exception) {
                            // waiting was interrupted; the adapter state is checked below
                        } finally {
                            // The decision is made in finally, so it runs both after a normal wait
                            // and after an interrupted sleep. A failed state reports an error;
                            // otherwise location is checked before ready is called.
                            if (isBleNotReady()) {
                                invokeErrorBleOn(null)
                                bleReady?.failed()
                            } else if (!isGPSNeedEnabled()) {
                                bleReady?.ready()
                            } else {
                                // When location is needed, ready is delayed until enableGPS
                                // applies, and cancelling it is reported as a Bluetooth error.
                                GPSHolder.getProvider().enableGPS(object : IGPSCallback {
                                    override fun apply() {
                                        bleReady?.ready()
                                    }

                                    override fun cancel() {
                                        invokeErrorBleOn(null)
                                        bleReady?.failed()
                                    }
                                })
                            }
                        }
                    }

                    override fun cancel() {
                        Log.d("[BLE_PERM]", "[cancel]")
                        invokeErrorBleOn(null)
                        bleReady?.failed()
                    }
                })
            }
        })
    }

    private fun invokeElState(devAdr: String?, state: DevElState) {
        // Both a scanned wrapper and a process conf are required. Readings for an address that is
        // not in use are dropped.
        val dev = getDevWrap(devAdr)
        if (dev == null) {
            return
        }
        val devUsrConf = getDevProcessConf(devAdr) ?: return

        for (callback in devUsrConf.devUserCallbacks) {
            callback.electrodeState(dev, state)
        }
    }

    private fun getChannelDataElStCallibri(): IChannelData<ElectrodeState> {
        if (channelDataElStCallibri == null) {
            channelDataElStCallibri = object : IChannelData<ElectrodeState> {
                override fun received(
                    devAdr: String?,
                    channelId: String?,
                    data: Array<ElectrodeState>,
                    time: Double,
                    duration: Double,
                    channelType: ChannelType?,
                    channelCustomType: ChannelCustomType,
                ) {
                    // Only the last sample of a batch decides the state: Normal if that sample is
                    // ElectrodeState.Normal, otherwise Detached. An empty batch counts as
                    // Detached.
                    val state = if (data.isNotEmpty() && data[data.size - 1] == ElectrodeState.Normal)
                        DevElState.ElState.Normal
                    else
                        DevElState.ElState.Detached

                    val devState = DevElState(channelId, state)

                    invokeElState(devAdr, devState)
                }
            }
        }
        return channelDataElStCallibri!!
    }

    private fun getChannelDataElStBB(): IChannelData<Double> {
        if (channelDataElStBB == null) {
            channelDataElStBB = object : IChannelData<Double> {
                override fun received(
                    devAdr: String?,
                    channelId: String?,
                    data: Array<Double>,
                    time: Double,
                    duration: Double,
                    channelType: ChannelType?,
                    channelCustomType: ChannelCustomType,
                ) {
                    // The last resistance sample is used. An empty batch becomes 0.0, which maps
                    // to Detached.
                    val resistance: Double? = if (data.isNotEmpty()) data[data.size - 1] else 0.0

                    // Example with the companion limits: 300000 gives Normal, 900000 gives
                    // HighResistance, and 0.5 or 1500000 give Detached. The raw value is also
                    // passed into DevElState.
                    val state = if ((resistance != null && resistance > RESISTANCE_NORMAL_MIN && resistance <= RESISTANCE_NORMAL_MAX)) DevElState.ElState.Normal else if ((resistance != null && resistance > RESISTANCE_NORMAL_MAX && resistance <= RESISTANCE_HI)) DevElState.ElState.HighResistance else DevElState.ElState.Detached

                    val devState = DevElState(channelId, state, resistance)

                    invokeElState(devAdr, devState)
                }
            }
        }
        return channelDataElStBB!!
    }

    private fun getChannelDesc(
        type: ChannelType,
        dev: DevConf?,
        devWrap: DevWrap?,
    ): List<IChannelDesc> {
        // An empty list is returned whenever the device is unknown, cannot supply this channel
        // type, or has no configured channels.
        if (devWrap == null || dev == null || !devWrap.isSupportedChannel(type)) {
            return emptyList<IChannelDesc>()
        }
        // Refreshes devConf from devConfigManager first, so the descriptors reflect the current
        // configuration.
        updateConfigure(dev)
        val conf = dev.devConf
        if (conf == null) {
            return emptyList<IChannelDesc>()
        }
        val channelsConfig = conf.channels
        if (channelsConfig == null || channelsConfig.isEmpty()) {
            return emptyList<IChannelDesc>()
        }

        var _result: MutableList<IChannelDesc>? = null

        // Collects descriptors matching the type across all configured channels, in order. The
        // result list is created only on the first match.
        for (item in channelsConfig) {
            val channelDesc = item.desc
            if (channelDesc != null) {
                for (desc in channelDesc) {
                    if (desc.type === type) {
                        if (_result == null) {
                            _result = mutableListOf()
                        }
                        _result.add(desc)
                    }
                }
            }
        }

        return _result ?: emptyList<IChannelDesc>()
    }

    internal fun getDevWrap(address: String?): DevWrap? {
        if (TextUtils.isEmpty(address)) {
            return null
        }
        // Lookup goes through the scan's found devices, not devMap, and an empty address
        // short-circuits to null.
        return scan?.getFoundedDev(address!!)
    }

    private fun getDevWrap(conf: DevConf?): DevWrap? {
        return if (conf == null) null else getDevWrap(conf.adr)
    }

    private fun getDevProcessConf(address: String?): DevConf? {
        // An empty address is treated like an unknown one and returns null.
        return if (TextUtils.isEmpty(address)) null else devProcess[address]
    }

    private fun updateConfigure(conf: DevConf?) {
        val devConfigManager = devConfigManager
        if (conf != null && devConfigManager != null) {
            // The wrapper may be null when the device is no longer found, and the manager's
            // getConf decides what that means.
            conf.devConf = devConfigManager.getConf(getDevWrap(conf))
        }
    }

    private fun startElectrodeDetectBB(dev: DevConf, devWrap: DevWrap): Boolean {
        // The Resistance channel on the device is started before any listener is attached. If that
        // fails, nothing is attached.
        if (!devWrap.start(ChannelType.Resistance)) {
            Log.w(TAG, "Failed executeCommand [Command.StartResist]")
            return false
        }
        var result = true
        val channelsBB = getChannelDesc(ChannelType.Resistance, dev, devWrap)
        // The result is false when no Resistance descriptors exist.
        result = result && channelsBB.isNotEmpty()
        for (item in channelsBB) {
            val type = item.type
            // The attach call comes before && result, so every descriptor still gets a listener
            // after an earlier failure, while the overall result remembers the failure.
            result = dev.addChannelDataListener(type, getChannelDataElStBB() as IChannelData<Any>, item.channelId) && result
        }
        return result
    }

    private fun startElectrodeDetectCB(dev: DevConf, devWrap: DevWrap): Boolean {
        var result = true
        // Like the BRAINBIT path, but no channel is started: only the shared ElectrodeState
        // listener is attached to each descriptor, and an empty descriptor list makes the result
        // false.
        val channels = getChannelDesc(ChannelType.ElectrodesState, dev, devWrap)
        result = result && channels.isNotEmpty()
        for (item in channels) {
            val type = item.type
            result = dev.addChannelDataListener(type, getChannelDataElStCallibri() as IChannelData<Any>, item.channelId) && result
        }
        return result
    }

    private fun stopElectrodeDetectBB(dev: DevConf): Boolean {
        // Detaches the shared listener first, then stops the Resistance channel. The result is
        // false when the wrapper is no longer found.
        dev.removeChannelDataListener(getChannelDataElStBB() as IChannelData<Any>)
        val devWrap = getDevWrap(dev)
        return devWrap?.stop(ChannelType.Resistance) ?: false
    }

    private fun stopElectrodeDetectCB(dev: DevConf): Boolean {
        // Only detaches the listener, so this always reports true.
        dev.removeChannelDataListener(getChannelDataElStCallibri() as IChannelData<Any>)
        return true
    }

    private fun stopSignalChannel(dev: DevConf): Boolean {
        // The conf is refreshed before stopping so that getChannels reflects the current
        // configuration. The value returned is the result of dev.stop(); the listener cleanup does
        // not affect it.
        updateConfigure(dev)

        val state = dev.stop()

        val channels = dev.getChannels()
        if (channels != null && channels.isNotEmpty()) {
            stopChannelData(dev)
            stopChannelCustomData(dev)
        }
        return state
    }

    private fun getChannelDataCallbacks(
        address: String?, channelType: ChannelType, channelId: String?,
    ): List<IChannelData<*>> {
        // Returns matches for the given address merged with those registered for all devices (null
        // key), in that order and without duplicates. For example, one callback under address A
        // and another under null both come back for A, but a lookup with null returns only the
        // second.
        if (!devDataCallback.containsKey(address) && !devDataCallback.containsKey(null)) {
            return emptyList<IChannelData<*>>()
        }
        val _result: MutableList<IChannelData<*>> = java.util.ArrayList<IChannelData<*>>()

        val chTypesMap = devDataCallback[address]
        if (chTypesMap != null && chTypesMap.isNotEmpty() && chTypesMap.containsKey(channelType)) {
            val _map = chTypesMap[channelType]
            if (_map != null && _map.isNotEmpty() && _map.containsKey(channelId)) {
                val list = _map[channelId]
                if (list != null && list.isNotEmpty()) {
                    _result.addAll(list)
                }
            }
        }
        // The recursive call uses a null address, so it goes only one level deep.
        if (address != null) {
            val listAll = getChannelDataCallbacks(null, channelType, channelId)
            for (item in listAll) {
                if (!_result.contains(item)) {
                    _result.add(item)
                }
            }
        }
        return _result
    }

    private fun getChannelDataCallbacks(
        address: String?,
        channelType: ChannelCustomType,
        channelId: String?,
    ): List<IChannelData<*>> {
        // Same merge as the ChannelType overload, applied to the custom-channel registry.
        if (!devDataCustomCallback.containsKey(address) && !devDataCustomCallback.containsKey(null)) {
            return emptyList<IChannelData<*>>()
        }
        val _result: MutableList<IChannelData<*>> = java.util.ArrayList<IChannelData<*>>()

        val chTypesMap = devDataCustomCallback[address]

        if (chTypesMap != null && chTypesMap.isNotEmpty() && chTypesMap.containsKey(channelType)) {
            val _map = chTypesMap[channelType]
            if (_map != null && _map.isNotEmpty() && _map.containsKey(channelId)) {
                val list = _map[channelId]
                if (list != null && list.isNotEmpty()) {
                    _result.addAll(list)
                }
            }
        }
        if (address != null) {
            val listAll = getChannelDataCallbacks(null, channelType, channelId)
            for (item in listAll) {
                if (!_result.contains(item)) {
                    _result.add(item)
                }
            }
        }
        return _result
    }

    private fun stopChannelData(dev: DevConf) {
        // Detaches every callback recorded for this device's address, across all types and ids,
        // and then those recorded for all devices.
        val map1 = devDataCallback[dev.adr]
        if (map1 != null && map1.isNotEmpty()) {
            for ((_, value) in map1) {
                for ((_, value1) in value) {
                    for (callback in value1) {
                        dev.removeChannelDataListener(callback as IChannelData<Any>)
                    }
                }
            }
        }
        // Callbacks registered with a null address apply to every device, so they are removed here
        // too.
        val map2 = devDataCallback[null]
        if (map2 != null && map2.isNotEmpty()) {
            for ((_, value) in map2) {
                for ((_, value1) in value) {
                    for (callback in value1) {
                        dev.removeChannelDataListener(callback as IChannelData<Any>)
                    }
                }
            }
        }
    }

    private fun stopChannelCustomData(dev: DevConf) {
        // Custom-channel counterpart of stopChannelData, with the same address-then-null order.
        val map1 = devDataCustomCallback[dev.adr]
        if (map1 != null && map1.isNotEmpty()) {
            for ((_, value) in map1) {
                for ((_, value1) in value) {
                    for (callback in value1) {
                        dev.removeChannelDataListener(callback as IChannelData<Any>)
                    }
                }
            }
        }
        val map2 = devDataCustomCallback[null]
        if (map2 != null && map2.isNotEmpty()) {
            for ((_, value) in map2) {
                for ((_, value1) in value) {
                    for (callback in value1) {
                        dev.removeChannelDataListener(callback as IChannelData<Any>)
                    }
                }
            }
        }
    }

    private fun startChannelData(dev: DevConf) {
        // Re-attaches the recorded callbacks with their original channel type and id. This is how
        // callbacks registered while the device was stopped start receiving data.
        val map1 = devDataCallback[dev.adr]
        if (map1 != null && map1.isNotEmpty()) {
            for ((key1, value) in map1) {
                for ((chId1, value1) in value) {
                    for (callback in value1) {
                        dev.addChannelDataListener(key1, callback as IChannelData<Any>, chId1)
                    }
                }
            }
        }
        // Callbacks registered for all devices are attached to this device as well.
        val map2 = devDataCallback[null]
        if (map2 != null && map2.isNotEmpty()) {
            for ((key1, value) in map2) {
                for ((chId1, value1) in value) {
                    for (callback in value1) {
                        dev.addChannelDataListener(key1, callback as IChannelData<Any>, chId1)
                    }
                }
            }
        }
    }

    private fun startChannelCustomData(dev: DevConf) {
        // Custom-channel counterpart of startChannelData. The key is a ChannelCustomType, so it
        // uses that overload of addChannelDataListener.
        val map1 = devDataCustomCallback[dev.adr]
        if (map1 != null && map1.isNotEmpty()) {
            for ((key1, value) in map1) {
                for ((chId1, value1) in value) {
                    for (callback in value1) {
                        dev.addChannelDataListener(key1, callback as IChannelData<Any>, chId1)
                    }
                }
            }
        }
        val map2 = devDataCustomCallback[null]
        if (map2 != null && map2.isNotEmpty()) {
            for ((key1, value) in map2) {
                for ((chId1, value1) in value) {
                    for (callback in value1) {
                        dev.addChannelDataListener(key1, callback as IChannelData<Any>, chId1)
                    }
                }
            }
        }
    }

    private fun startSignalChannel(dev: DevConf): Boolean {
        updateConfigure(dev)

        var result = false

        // Without configured channels, start is never attempted and the result stays false.
        val channels = dev.getChannels()

        if (channels != null && channels.isNotEmpty()) {
            result = dev.start()
            if (result) {
                startChannelData(dev)
                startChannelCustomData(dev)
            }
        }

        // Any failure, including the no-channel case, is followed by stop, so a partial start does
        // not stay running.
        if (!result) {
            dev.stop()
        }

        return result
    }

    private fun clearDevProcess(missMap: Map<String?, DevConf>?) {
        // Entries in missMap are kept connected with their callbacks untouched. Every other
        // process device is disconnected, loses its wrapper callback and has its user callbacks
        // cleared.
        for (item in devProcessList) {
            if (missMap != null && missMap.containsKey(item.adr)) {
                continue
            }
            val dev = getDevWrap(item)
            if (dev != null) {
                dev.disconnect()
                dev.setCallback(null)
            }
            item.devUserCallbacks.clear()
        }
        // The whole map is emptied, kept entries included. Callers that keep devices must put them
        // back afterwards.
        devProcess.clear()
        devDisplayStatus?.setUserDev(null)
    }

    //endregion

    //region Publics Methods

    //region State Data

    val devProcessList: Collection<DevConf>
        get() = devProcess.values

    //endregion

    fun clearDeviceList() {
        // Process devices are cleared before the cache, so their wrappers are disconnected while
        // still resolvable.
        clearDevProcess(null)
        devMap.clear()
    }

    fun isDevAllConnected(): Boolean {
        val devs = devProcessList
        // An empty process list reports false. Otherwise every device must have a found wrapper
        // that reports connected.
        var init = devs.isNotEmpty()
        for (item in devs) {
            val dev = getDevWrap(item)
            if (dev == null || !dev.connected) {
                return false
            }
        }
        return init
    }

    fun isSupportedConfig(devWrap: DevWrap?, devUsrConfItem: IDeviceConfigure?): Boolean {
        if (devWrap == null) {
            return false
        }
        // A null configuration item has neither channels nor parameters, so any existing wrapper
        // passes.
        val params = devUsrConfItem?.deviceParams
        val chs = devUsrConfItem?.channels

        if (chs != null) {
            for (ch in chs) {
                val chTypes = ch.physicalTypes
                // Every channel's physical types must be supported and every parameter name
                // recognised. One unsupported item fails the whole config.
                if (chTypes != null && !devWrap.isSupportedChannel(chTypes)) {
                    return false
                }
            }
        }

        if (params != null) {
            for (param in params) {
                if (!devWrap.isSupportedParam(param.paramName)) {
                    return false
                }
            }
        }
        return true
    }

    fun isSupportedConfig(devAdr: String?, devUsrConfItem: IDeviceConfigure?): Boolean {
        val dev = getDevWrap(devAdr)
        return dev != null && isSupportedConfig(dev, devUsrConfItem)
    }

    /**
     * true if at least one process device supports the configuration. It is false when there are
     * no process devices.
     */
    fun isSupportedConfig(devUsrConfItem: IDeviceConfigure): Boolean {
        val devs = devProcessList
        for (item in devs) {
            val adr = item.adr
            if (isSupportedConfig(getDevWrap(adr), devUsrConfItem)) {
                return true
            }
        }
        return false
    }

    fun getDevSupportedConf(
        devUsrConfItem: IDeviceConfigure?,
        filter: DevScanFilter?,
    ): DevWrap? {
        // Returns the first device in the current list, in devMap iteration order, that passes the
        // optional filter and supports the configuration.
        for (item in getDeviceList()) {
            if (filter != null && !filter.isSupported(item)) {
                continue
            }
            if (isSupportedConfig(item, devUsrConfItem)) {
                return item
            }
        }
        return null
    }

    fun addDevProcessCb(adr: String?, callback: IDevCallback?) {
        // With an empty address, the callback is added to every existing process device and no new
        // entry is created. With no process devices, it goes nowhere.
        if (TextUtils.isEmpty(adr) || callback == null) {
            if (callback == null) {
                return
            }
            val userDevs = devProcessList
            for (item in userDevs) {
                item.devUserCallbacks.add(callback)
            }
            return
        }
        // An unknown address gets a new DevConf, which becomes a process device and is reported to
        // devDisplayStatus.
        var userDevConf = getDevProcessConf(adr)
        if (userDevConf == null) {
            val conf = object : DevConf(adr) {
                override fun getDevices(address: String?): DevWrap? {
                    return this@DeviceManager.getDevWrap(address)
                }
            }
            putDevConf(conf)

            userDevConf = conf
        }
        userDevConf.devUserCallbacks.add(callback)
    }

    fun removeProcessDevCb(adr: String?, callback: IDevCallback?) {
        // An empty address removes the callback from every process device. An unknown address is
        // ignored.
        if (TextUtils.isEmpty(adr) || callback == null) {
            if (callback == null) {
                return
            }
            for (item in devProcessList) {
                item.devUserCallbacks.remove(callback)
            }
            return
        }
        getDevProcessConf(adr)?.devUserCallbacks?.remove(callback)
    }

    fun setDeviceProcess(cbDev: IDevCallback?, vararg adr: String?) {
        // Calling with no addresses releases every process device.
        if (adr.isEmpty()) {
            clearDevProcess(null)
            return
        }
        // Despite the name, this holds the requested addresses. Existing confs are reused so that
        // their callbacks and state survive, and null addresses are skipped.
        val missDevConf: MutableMap<String?, DevConf> = HashMap()
        for (item in adr) {
            if (item == null) {
                continue
            }
            val conf = if (devProcess.containsKey(item))
                devProcess[item]
            else object : DevConf(item) {
                override fun getDevices(address: String?): DevWrap? {
                    return this@DeviceManager.getDevWrap(address)
                }
            }

            if (conf != null) {
                missDevConf[item] = conf
            }
        }

        // Devices that were not requested are released here. The requested ones are then put back
        // into devProcess below.
        clearDevProcess(missDevConf)

        // If every address was null, the map stays empty and setUserDev(null) from clearDevProcess
        // is the last update.
        if (missDevConf.isNotEmpty()) {
            devProcess.putAll(missDevConf)

            if (devDisplayStatus != null) {
                devDisplayStatus!!.setUserDev(devProcessList)
            }
        }

        // cbDev is added only once per device, so repeated calls with the same callback do not
        // duplicate it.
        for (item in devProcessList) {
            if (cbDev != null && !item.devUserCallbacks.contains(cbDev)) {
                item.devUserCallbacks.add(cbDev)
            }

            val dev = getDevWrap(item)
            if (dev != null) {
                // Permanent listeners are attached before connecting, so they see the connection
                // change.
                if (!callbackStatesPermanent.isEmpty()) {
                    dev.addConnectionStateListener(callbackStatesPermanent)
                }
                updateConfigure(item)
                val devCallback: IDevCallback = item.getDevCallback()
                dev.setCallback(devCallback)
                // An already connected wrapper will not report the transition again, so the
                // connected state is delivered directly to the device callback and to each
                // permanent listener.
                if (!dev.connected) {
                    dev.connect()
                } else {
                    devCallback.state(dev, true) // invoke state connect
                    if (!callbackStatesPermanent.isEmpty()) {
                        for (callback in callbackStatesPermanent) {
                            callback.state(dev, true)
                        }
                    }
                }
            }
        }
    }

    fun getDeviceList(clearCache: Boolean = false): Collection<DevWrap> {
        // Only when not scanning and the scan's ready list is null or empty: the cache and process
        // devices are cleared, and the ready list is read again to repopulate the cache.
        val scan = scan
        if (scan != null) {
            if (!scan.isScan) {
                val devList = scan.getDeviceListReady()
                if (devList == null || devList.isEmpty()) {
                    clearDeviceList()
                    val devs = scan.getDeviceListReady()
                    if (devs != null) {
                        for (item in devs) {
                            putDev(item)
                        }
                    }
                }
            }
        }
        // Returns a copy, so callers can iterate it while the scan keeps adding devices.
        return ArrayList<DevWrap>(devMap.values)
    }

    val isScanning: Boolean
        get() = scan != null && scan!!.isScan

    fun startScan(address: String?) {
        if (isScanning) {
            return
        }
        // Scanning is skipped when FormUtil.i() yields no iActivity and location is still
        // required, because no location prompt can be shown.
        if ((FormUtil.i()?.iActivity == null && isGPSNeedEnabled())) {
            scan?.stop()
            return
        }
        // Scanning starts only after Bluetooth is on and location is ready. Any failure stops the
        // scan instead.
        enabledBle(object : IBleReady {
            override fun ready() {
                Log.d("[BLE_READY]", "[OK]")
                this@DeviceManager.scan?.scan(address)
            }

            override fun failed() {
                Log.d("[BLE_READY]", "[FAILED]")
                this@DeviceManager.scan?.stop()
            }
        })
    }

    fun stopScan() {
        scan?.stop()
    }

    fun addScan(scan: IDevScan) {
        // Registers the listener and asks for the current scan state to be sent to it at once.
        this.scan?.addListener(scan, true)
    }

    fun addScan(scan: IDevScan, invokeCurrentState: Boolean) {
        this.scan?.addListener(scan, invokeCurrentState)
    }

    fun removeScan(scan: IDevScan) {
        this.scan?.removeListener(scan)
    }

    fun setScanFilter(address: String?, type: DeviceType?) {
        this.scan?.setFilter(address, type)
    }

    /**
     * Only the wrappers of current process devices get the listener, and devices added later do
     * not. Use the permanent variant for those.
     */
    fun addConnectionStateCallback(callbackState: IDevCallbackState?) {
        if (callbackState == null) {
            return
        }
        val devices = devProcessList
        for (item in devices) {
            val dev = getDevWrap(item.adr)
            dev?.addConnectionStateListener(callbackState)
        }
    }

    fun removeConnectionStateCallback(callbackState: IDevCallbackState?) {
        if (callbackState == null) {
            return
        }
        val devices = devProcessList
        for (item in devices) {
            val dev = getDevWrap(item.adr)
            dev?.removeConnectionStateListener(callbackState)
        }
    }

    fun addConnectionStatePermanentCallback(callbackState: IDevCallbackState?) {
        // Duplicates and null are ignored. Otherwise the listener is stored for later
        // setDeviceProcess calls and attached now to current devices.
        if (callbackState == null || callbackStatesPermanent.contains(callbackState)) {
            return
        }
        callbackStatesPermanent.add(callbackState)
        addConnectionStateCallback(callbackState)
    }

    fun removeConnectionStatePermanentCallback(callbackState: IDevCallbackState?) {
        if (callbackState == null || !callbackStatesPermanent.contains(callbackState)) {
            return
        }

        callbackStatesPermanent.remove(callbackState)
        removeConnectionStateCallback(callbackState)
    }

    //region Devices Data Signal

    fun <T> addChannelDataCallback(
        channelType: ChannelType,
        callback: IChannelData<out T>,
        channelId: String?,
        address: String? = null,
    ): Boolean = if (channelType == ChannelType.Custom) {
        // Custom channels have their own overload, so ChannelType.Custom is rejected here.
        false
    } else {

        // Missing levels of address, type and channel id are created on demand, so the callback is
        // recorded even when no device is running yet.
        if (!devDataCallback.containsKey(address)) {
            devDataCallback[address] = LinkedHashMap()
        }

        val chTypesMap = devDataCallback[address]

        if (chTypesMap != null) {
            if (!chTypesMap.containsKey(channelType)) {
                chTypesMap[channelType] = LinkedHashMap()
            }
            val _map = chTypesMap[channelType]
            if (_map != null) {
                if (!_map.containsKey(channelId)) {
                    _map[channelId] = mutableListOf()
                }
                val list = _map[channelId]
                // A callback already registered under the same key returns false. Otherwise the
                // result is whether attaching to running devices succeeded. The callback stays
                // recorded either way, and startSignal attaches it later.
                if (list != null && !list.contains(callback)) {

                    list.add(callback)

                    addChannelDataCallbackDev(channelType, callback, channelId, address)
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun <T> addChannelDataCallbackDev(channelType: ChannelType, listener: IChannelData<out T>, channelId: String?, address: String?): Boolean {
        // Battery and ConnectionStats are attached to every matching device whether or not it is
        // started. Other types go only to started devices that have a descriptor with the same
        // type and channel id.
        var state = false
        val devices = devProcessList
        for (item in devices) {
            // A null address matches every process device, and otherwise only the one with that
            // address.
            if ((address == null || address == item.adr)
                && (item.isStarted()
                        || (channelType === ChannelType.Battery || channelType === ChannelType.ConnectionStats))) {
                val chTypes = item.getChannels()
                // For these two types, state is overwritten per device, so the result reflects the
                // last device tried.
                if (channelType === ChannelType.Battery || channelType === ChannelType.ConnectionStats) {
                    state = item.addChannelDataListener(channelType, listener as IChannelData<Any>, channelId)
                } else if (chTypes != null && chTypes.isNotEmpty()) {
                    for (ch in chTypes) {
                        val descs = ch.desc
                        if (descs != null) {
                            for (desc in descs) {
                                if (desc.type === channelType && desc.channelId == channelId) {
                                    state = item.addChannelDataListener(channelType, listener as IChannelData<Any>, channelId)
                                    // The first failed attach ends the search with false, and
                                    // later devices are not tried.
                                    if (!state) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return state
    }

    private fun <T> removeChannelDataCallbackDev(listener: IChannelData<out T>, address: String?) {
        val devices = devProcessList
        for (item in devices) {
            // Removal ignores type and channel id. It takes the callback off each matching device
            // entirely, even if it is still recorded under another key.
            if (address == null || address == item.adr) {
                item.removeChannelDataListener(listener as IChannelData<Any>)
            }
        }
    }

    fun <T> removeChannelDataCallback(
        channelType: ChannelType,
        callback: IChannelData<out T>,
        channelId: String?,
        address: String? = null,
    ) {
        // Each missing level of the registry ends quietly, so removing an unknown callback does
        // nothing.
        if (!devDataCallback.containsKey(address)) {
            return
        }

        val chTypesMap = devDataCallback[address]

        if (chTypesMap != null) {
            if (!chTypesMap.containsKey(channelType)) {
                return
            }
            val _map = chTypesMap[channelType]
            if (_map != null) {
                if (!_map.containsKey(channelId)) {
                    return
                }
                val list = _map[channelId]
                // The callback is detached from devices only when it was actually recorded under
                // this exact key.
                if (list != null && list.contains(callback)) {

                    list.remove(callback)

                    removeChannelDataCallbackDev(callback, address)
                }
            }
        }
    }

    fun <T> addChannelDataCallback(
        channelType: ChannelCustomType,
        callback: IChannelData<out T>,
        channelId: String?,
        address: String? = null,
    ): Boolean {
        // Unlike the ChannelType overload, no custom type is rejected here.
        if (!devDataCustomCallback.containsKey(address)) {
            devDataCustomCallback[address] = LinkedHashMap()
        }
        val chTypesMap = devDataCustomCallback[address]

        if (chTypesMap != null) {
            if (!chTypesMap.containsKey(channelType)) {
                chTypesMap[channelType] = LinkedHashMap()
            }
            val _map = chTypesMap[channelType]
            if (_map != null) {
                if (!_map.containsKey(channelId)) {
                    _map[channelId] = mutableListOf()
                }
                val list = _map[channelId]
                if (list != null && !list.contains(callback)) {

                    list.add(callback)

                    // Returns whether attaching to started devices succeeded. The callback stays
                    // recorded even when the result is false.
                    return addChannelDataCallbackDev(channelType, callback, channelId, address)
                } else {
                    return false
                }
            } else {
                return false
            }
        } else {
            return false
        }
    }

    private fun <T> addChannelDataCallbackDev(channelType: ChannelCustomType, listener: IChannelData<out T>, channelId: String?, address: String?): Boolean {
        var state = false

        val devices = devProcessList

        for (item in devices) {
            // Custom channels are attached only to started devices with a descriptor whose
            // customType and channel id match. There is no exception for always-on channels.
            if ((address == null || address == item.adr) && item.isStarted()) {
                val chTypes = item.getChannels()

                if (chTypes != null && chTypes.isNotEmpty()) {
                    for (ch in chTypes) {
                        val descs = ch.desc
                        if (descs != null) {
                            for (desc in descs) {
                                if (desc.customType === channelType && desc.channelId == channelId) {
                                    state = item.addChannelDataListener(channelType, listener as IChannelData<Any>, channelId)
                                    if (!state) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return state
    }

    fun <T> removeChannelDataCallback(
        channelType: ChannelCustomType,
        callback: IChannelData<out T>,
        channelId: String?,
        address: String? = null,
    ) {
        // Each missing registry level returns quietly, the same way as the ChannelType overload.
        if (!devDataCustomCallback.containsKey(address)) {
            return
        }

        val chTypesMap = devDataCustomCallback[address]

        if (chTypesMap != null) {
            if (!chTypesMap.containsKey(channelType)) {
                return
            }
            val _map = chTypesMap[channelType]
            if (_map != null) {
                if (!_map.containsKey(channelId)) {
                    return
                }
                val list = _map[channelId]
                if (list != null && list.contains(callback)) {

                    list.remove(callback)

                    removeChannelDataCallbackDev(callback, address)
                }
            }
        }
    }

    fun startElectrodeDetect(address: String? = null): Boolean {
        // The result starts true only if there is at least one process device. This is checked
        // before address filtering, so an address matching nothing still returns true when other
        // devices exist.
        var result = false
        var devices = devProcessList

        if (devices.isNotEmpty()) {
            result = true
        }

        // An empty address works the same as null and selects every process device.
        if (!TextUtils.isEmpty(address)) {
            devices = devices.filter { i -> i.adr == address }.toList()
        }

        for (item in devices) {
            val devWrap = getDevWrap(item)
            if (devWrap == null) {
                continue
            }
            val deviceType = devWrap.type ?: continue

            // BRAINBIT devices use the Resistance channel and CALLIBRI devices use
            // ElectrodesState. Other types, and devices without a wrapper or type, are skipped
            // without affecting the result.
            if (deviceType === DeviceType.BRAINBIT) {
                if (!startElectrodeDetectBB(item, devWrap) || !result) {
                    result = false
                }
            } else if (deviceType === DeviceType.CALLIBRI) {
                if (!startElectrodeDetectCB(item, devWrap) || !result) {
                    result = false
                }
            }
        }
        return result
    }

    /**
     * Stop electrode detection.
     * @param address : null or empty - for all devices
     * @return : true : if successfully stopped
     */
    fun stopElectrodeDetect(address: String? = null): Boolean {
        // Returns false when there are no process devices. As in startElectrodeDetect, devices
        // without a wrapper, a type or a matching type are skipped without affecting the result.
        var result = false
        var devices = devProcessList

        if (devices.isNotEmpty()) {
            result = true
        }

        if (!TextUtils.isEmpty(address)) {
            devices = devices.filter { i -> i.adr == address }.toList()
        }

        for (item in devices) {
            val devWrap = getDevWrap(item)
            if (devWrap == null) {
                continue
            }
            val deviceType = devWrap.type ?: continue

            if (deviceType === DeviceType.BRAINBIT) {
                if (!stopElectrodeDetectBB(item) || !result) {
                    result = false
                }
            } else if (deviceType === DeviceType.CALLIBRI) {
                if (!stopElectrodeDetectCB(item) || !result) {
                    result = false
                }
            }
        }
        return result
    }

    /**
     * Start signal detection. If passed [address] it starting signal for one device,
     * else - for all process devices
     * @param address : if set, then one device will be started, else - all devices
     * @return : true if the signal was started on at least one device
     */
    fun startSignal(address: String? = null): Boolean {
        // Both branches keep the any-device-succeeded rule. Devices with no found wrapper are
        // skipped.
        var result = false
        var devices = devProcessList

        if (!TextUtils.isEmpty(address)) {
            devices = devices.filter { i: DevConf -> i.adr == address }.toList()
            for (item in devices) {
                val devWrap = getDevWrap(item)
                if (devWrap == null) {
                    continue
                }
                val signalStarted = startSignalChannel(item)
                if (signalStarted) {
                    result = true
                }
                // CALLIBRI devices also get electrode-state listeners once their signal is
                // running, and the result of that step is ignored.
                if (signalStarted && devWrap.type === DeviceType.CALLIBRI) {
                    startElectrodeDetectCB(item, devWrap)
                }
            }
        } else {
            for (item in devices) {
                val devWrap = getDevWrap(item)
                if (devWrap == null) {
                    continue
                }
                val signalStarted: Boolean = startSignalChannel(item)
                result = result || signalStarted
                if (signalStarted && devWrap.type === DeviceType.CALLIBRI) {
                    startElectrodeDetectCB(item, devWrap)
                }
            }
        }
        return result
    }

    /**
     * Stopping signal detection. If passed [address] it stopping signal for one device,
     * else - for all process devices
     * @param address : if set, then one device will be stopped, else - all devices
     * @return : true if the signal was stopped on at least one device
     */
    fun stopSignal(address: String? = null): Boolean {
        // An empty address works the same as null and covers every process device.
        var result = false
        val devices: List<DevConf>

        if (!TextUtils.isEmpty(address)) {
            devices = devProcessList.filter { i -> i.adr == address }.toList()
            for (item in devices) {
                val devWrap = getDevWrap(item)
                if (devWrap == null) {
                    continue
                }
                // The CALLIBRI electrode listener is detached before the signal stops, the reverse
                // of startSignal's order.
                if (devWrap.type === DeviceType.CALLIBRI) {
                    stopElectrodeDetectCB(item)
                }
                val signStopped = stopSignalChannel(item)
                if (signStopped) {
                    result = true
                }
            }
        } else {
            for (item in devProcessList) {

                val devWrap = getDevWrap(item)
                if (devWrap == null) {
                    continue
                }
                if (devWrap.type === DeviceType.CALLIBRI) {
                    stopElectrodeDetectCB(item)
                }
                val signStopped = stopSignalChannel(item)
                result = result || signStopped
            }
        }
        return result
    }

    //endregion

    //endregion

    internal interface IBleReady {
        /**
         * Called once Bluetooth is on and location services are either not needed or enabled
         * through enableGPS.
         */
        fun ready()

        /**
         * Called after a permission refusal, an adapter that cannot be enabled, a wait that times
         * out, or a cancelled location prompt.
         */
        fun failed()
    }
}
