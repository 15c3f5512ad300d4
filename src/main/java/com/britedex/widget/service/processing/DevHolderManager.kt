/*
 * Coordinates device discovery and selection on top of the device service reached through SrvFab,
 * keeping the chosen device type and configuration ids as FormUtil params. One instance is built
 * lazily, and its init starts the service if needed, registers a scan listener and a config
 * manager, and restores the saved configuration ids. startScan sets scanRun and hands the scanner
 * call to a four-thread pool. When the service reports that the scan has ended, processScanReady
 * connects the remembered or requested address and only then clears scanRun. Listeners for search
 * events and for type or address changes are notified from snapshots of synchronized lists: search
 * events on the UI thread, change events on the caller's thread.
 */
package com.britedex.widget.service.processing

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.R
import com.britedex.widget.alert.AlertDevList
import com.britedex.widget.engine.WidgetEngine
import com.britedex.widget.exception.ManagerException
import com.britedex.widget.models.configure.DeviceConfigureSearch
import com.britedex.widget.models.device.DeviceDesc
import com.britedex.widget.models.device.DeviceDescSearch
import com.britedex.widget.models.provider.DBFab
import com.britedex.widget.presenter.ActivityBase
import com.britedex.widget.presenter.search.DevSearchActivity
import com.britedex.widget.service.ISelectedDevice
import com.britedex.widget.service.SrvFab
import com.britedex.widget.service.conf.DevConf
import com.britedex.widget.service.conf.IDevConfigManager
import com.britedex.widget.service.models.DevElState
import com.britedex.widget.service.models.DevErrorType
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.models.IChannelDesc
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.service.models.IDeviceConfigure
import com.britedex.widget.service.scan.IDevScan
import com.britedex.widget.util.FormUtil
import com.britedex.widget.util.auth.AppAuth
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

class DevHolderManager {

    /**
     * Holds the single instance, created on first access to Holder.inst, which the companion's
     * lazy property reads.
     */
    private object Holder { val inst = DevHolderManager() }

    /**
     * Receives scan start/stop, picker selection and connection-state events; all three are posted
     * to the UI thread by the invoke helpers.
     */
    interface DevSearchCallback {
        fun scanState(state: Boolean)
        fun deviceSelected(dev: DevWrap)
        fun deviceSelectedState(dev: DevWrap, state: Boolean)
    }

    /**
     * Called on the thread that changed the type or address; a listener that throws ends delivery
     * of that event to the remaining listeners.
     */
    interface DevChangeCallback {
        fun devTypeChange(type: DeviceType?)
        fun devAddressChange(address: String?)
    }

    /**
     * Fair lock around alertDevList writes; callers use tryLock and unlock only when it was
     * acquired, so a contended call goes ahead without the lock instead of waiting.
     */
    private val dialogLock = ReentrantLock(true)
    private val callbackSearch = Collections.synchronizedList(mutableListOf<DevSearchCallback>())
    private val list = Collections.synchronizedList(mutableListOf<DevChangeCallback>())
    /**
     * True after selectDevProcess got a non-empty address; the connect callback persists the
     * address only while it is set, and clearCurrentDevs resets it.
     */
    private val devAlreadySelected = AtomicBoolean()
    /**
     * getAndSet in startScan lets only one scan start at a time; only processScanReady clears it,
     * after its selection work, so isScanning stays true until then.
     */
    private val scanRun = AtomicBoolean(false)
    /**
     * Set by the first startScan and never reset here, so checkDev starts at most the first scan.
     */
    private val alreadyScanStarted = AtomicBoolean()
    /**
     * Runs invokeLater work and ISelectedDevice callbacks; a stopScan running here occupies one of
     * the four threads while it polls.
     */
    private val es: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Address to per-electrode states keyed by electrode id, filled by the device callback and
     * emptied by clearCurrentDevs.
     */
    private val devElectrodeState = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String?, DevElState>?>())

    /**
     * Pending selectDevice request (address, callback); whichever of invokeDevSelectedState or
     * processScanReady sees it first clears it and answers.
     */
    private val callbackSelect = AtomicReference<Pair<String, ISelectedDevice>>()
    private var alertDevList: AlertDevList? = null
    private var devCallback: IDevCallback? = null
    /**
     * Configurations resolved from the stored ids; null until loadIdsConf finds ids, and used to
     * filter devices and channel descriptions.
     */
    private var devConfCurrentLst: List<IDeviceConfigure>? = null

    companion object {
        /**
         * Param holding configuration ids joined by the splitter, e.g. ids 3 and 7 are stored as
         * "3:7".
         */
        private const val DEV_CONF_IDS = "DEV_CONF_IDS"
        private const val DEV_CONF_IDS_SPLITTER = ":"
        /**
         * Param holding the DeviceType enum name read back by getCurrentType.
         */
        private const val DEV_TYPE = "DEV_TYPE"

        /**
         * Read once, when init passes it to loadIdsConf; when false, a restored configuration that
         * doesn't support the remembered address won't trigger restartScan. It must be set before
         * the first i() call to have any effect.
         */
        @JvmStatic
        internal var restorePrevConnection = true

        private val i: DevHolderManager by lazy { Holder.inst }

        /**
         * Java-visible accessor; the first call runs init.
         */
        @JvmStatic
        fun i(): DevHolderManager = i
    }

    init {
        val activity = FormUtil.i()?.activity

        // With no application context the service is neither started nor awaited, and the
        // registrations below still run.
        if (!SrvFab.i().isServiceRunning) {
            FormUtil.getApplicationContext()?.let {
                SrvFab.i().startService(it, true, true, WidgetEngine.createSrvCallback())
                SrvFab.i().waitInit(it)
            }
        }

        // Individual finds are ignored; only the end of a scan (false) matters, and it hands off
        // to processScanReady.
        SrvFab.i().addScan(activity, object : IDevScan {

            override fun founded(dev: DevWrap) { }

            override fun stateScan(scanState: Boolean) {
                if (!scanState) {
                    processScanReady()
                }
            }
        }, false)

        if (!SrvFab.i().isSetDevConfigManager(activity)) {
            // Installed only when the activity has no config manager; it returns the first current
            // configuration the service accepts for the device, or null for a null device or an
            // empty list.
            SrvFab.i().setDevConfigManager(activity, object : IDevConfigManager {
                override fun getConf(dev: DevWrap?): IDeviceConfigure? {
                    val act = FormUtil.i()?.activity
                    // Reading the field once keeps the loop on one list even if loadIdsConf
                    // replaces it meanwhile.
                    val lst = devConfCurrentLst

                    if (dev != null && !lst.isNullOrEmpty()) {
                        lst.forEach {
                            if (SrvFab.i().isSupportedConfig(act, dev, it)) {
                                return it
                            }
                        }
                    }

                    return null
                }
            })
        }

        // Each time an activity reports it is loaded, checkDev may start the first scan.
        FormUtil.i()?.addCallbackActivity(object : FormUtil.ActivityCallback {

            override fun onCreate(activity: Activity) { }
            override fun onStart(activity: Activity) { }
            override fun onLoaded(activity: Activity) {
                checkDev()
            }
        })

        loadIdsConf(restorePrevConnection)
    }

    fun getDevFoundedList(): Collection<DevWrap>? {
        return getDevFoundedList(true)
    }

    /**
     * With filterByConf, returns only devices supported by at least one current configuration;
     * e.g. three found devices but no configuration loaded gives an empty list. Without filtering,
     * the service list comes back as is, possibly null.
     */
    fun getDevFoundedList(filterByConf: Boolean, clearCache: Boolean = false): Collection<DevWrap>? {
        val lst = SrvFab.i().getDeviceList(FormUtil.i()?.activity, clearCache)

        if (filterByConf) {
            return if (!lst.isNullOrEmpty()) {
                val devConf = devConfCurrentLst
                val res = ArrayList<DevWrap>()

                if (!devConf.isNullOrEmpty()) {
                    lst.forEach {
                        if (isSupportedConf(it.address, devConf)) {
                            res.add(it)
                        }
                    }
                }

                res
            } else {
                emptyList()
            }
        }

        return lst
    }

    /**
     * The dialog callbacks use this to forget the dialog; the assignment happens even when tryLock
     * fails.
     */
    private fun setAlertDevList(alert: AlertDevList?) {
        var lock = false

        try {
            lock = dialogLock.tryLock()
            alertDevList = alert
        } finally {
            if (lock) {
                dialogLock.unlock()
            }
        }
    }

    /**
     * Shows the device picker only in an ActivityBase while no scan runs; returns the dialog's
     * show result, otherwise false.
     */
    fun displayDevList(clearCache: Boolean = false): Boolean {
        val activity = FormUtil.i()?.activity

        if (activity != null && activity is ActivityBase && !scanRun.get()) {

            var lock = false

            try {
                lock = dialogLock.tryLock()

                // Any earlier dialog is cancelled first, and failures while cancelling are
                // ignored.
                try {
                    alertDevList?.cancel()
                } catch (e: Exception) { }

                val alert = AlertDevList(object : AlertDevList.AlertCallback {

                    // A pick only notifies search listeners; connecting is left to them.
                    override fun selected(dev: DevWrap) {
                        setAlertDevList(null)
                        invokeDevSelected(dev)
                    }

                    override fun backPressed() {
                        setAlertDevList(null)
                        FormUtil.i()?.activity?.onBackPressed()
                    }

                    // Runs on the pool because stopScan may block for up to ten seconds.
                    override fun repeat() {
                        setAlertDevList(null)

                        invokeLater(Runnable {
                            stopScan()
                            clearCurrentDevs()
                            startScan(true)
                        })
                    }
                })

                val lst = getDevFoundedList(true, clearCache)

                alertDevList = alert

                return alert.show(activity, lst)

            } finally {
                if (lock) {
                    dialogLock.unlock()
                }
            }
        }

        return false
    }

    fun addCallback(event: DevSearchCallback) {
        if (!callbackSearch.contains(event)) {
            callbackSearch.add(event)
        }
    }
    fun removeCallback(event: DevSearchCallback) {
        callbackSearch.remove(event)
    }

    fun addDevChangeCallback(l: DevChangeCallback?) {
        if (l != null && !list.contains(l)) {
            list.add(l)
        }
    }
    fun removeDevChangeCallback(l: DevChangeCallback?) {
        if (l != null) {
            list.remove(l)
        }
    }

    /**
     * Resets the selection flag, the electrode states and the service's device list, so the next
     * scan starts from an empty list.
     */
    internal fun clearCurrentDevs() {
        devAlreadySelected.lazySet(false)
        devElectrodeState.clear()

        SrvFab.i().clearDeviceList(FormUtil.i()?.activity)
    }

    /**
     * True only when the service has devices in process and every one is supported by a current
     * configuration; two devices with one unsupported gives false, and either list being empty
     * gives false.
     */
    fun isSupportedSelected(): Boolean {
        val devLst = SrvFab.i().getDevProcessList(FormUtil.i()?.activity)

        return if (!devLst.isNullOrEmpty()) {
            val devConf = devConfCurrentLst

            if (devConf.isNullOrEmpty()) {
                false
            } else {
                var res = true

                devLst.forEach {
                    res = (res and isSupportedConf(it.adr, devConfCurrentLst))
                }

                res
            }
        } else {
            false
        }
    }

    /**
     * A null or empty address clears the flag, so later connect events won't persist an address.
     */
    fun selectDevProcess(adr: String?) {
        devAlreadySelected.lazySet(!TextUtils.isEmpty(adr))
        SrvFab.i().setDeviceProcess(FormUtil.i()?.activity, getDevCallback(), adr)
    }

    fun isDevSelected(): Boolean {
        return devAlreadySelected.get()
    }

    fun isDevSelectedConnected(): Boolean {
        return SrvFab.i().isDevConnected(FormUtil.i()?.activity)
    }

    /**
     * Clears the stored type and notifies listeners with a null address and then a null type,
     * without restarting a scan.
     */
    fun resetChange() {
        FormUtil.i()?.clearParam(DEV_TYPE)
        invokeChange(null as String?)
        invokeChange(null as DeviceType?)
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a DeviceType name.
     */
    fun getCurrentType(): DeviceType? {
        val currType = FormUtil.i()?.getParamStr(DEV_TYPE)
        return if (currType != null) {
            DeviceType.valueOf(currType)
        } else {
            null
        }
    }

    /**
     * Does nothing when the type is unchanged; otherwise persists it, notifies listeners and, if
     * asked, calls restartScan, which rescans only when configurations exist and no matching
     * device is found.
     */
    fun change(type: DeviceType?, calcRestartScan: Boolean = true) {
        if (getCurrentType() == type) {
            return
        }

        if (type != null) {
            FormUtil.i()?.saveParam(DEV_TYPE, type.name)
        } else {
            FormUtil.i()?.clearParam(DEV_TYPE)
        }

        invokeChange(type)

        if (calcRestartScan) {
            restartScan()
        }
    }

    /**
     * The result reaches the callback asynchronously: true at once for the connected current
     * address, false for an empty address, otherwise from the scan flow. That flow stops the scan,
     * clears devices, sets the type, records a pending request and starts a scan aimed at the
     * address.
     */
    fun selectDevice(deviceType: DeviceType, address: String, selectedDeviceCallback: ISelectedDevice?) {
        // getCurrentAddress uses the stored type, so this compares against the last selection for
        // the type held before this call.
        if (address == getCurrentAddress() && isDevSelectedConnected()) {
            invokeLater(Runnable { selectedDeviceCallback?.selectedState(address, true) })
            return
        }

        if (address.isEmpty()) {
            invokeLater(Runnable { selectedDeviceCallback?.selectedState(address, false) })
        } else {
            invokeLater(Runnable {
                // False means a scan was still running when stopScan's ten-second wait ended.
                val lock = stopScan()

                if (!lock) {
                    selectedDeviceCallback?.selectedState(address, false)
                    return@Runnable
                }

                clearCurrentDevs()

                // No restart here because startScan follows with the requested address.
                change(deviceType, false)
                // Saves the service's process devices as last selected for the new type and tells
                // listeners the address is null.
                change(null as String?)

                if (selectedDeviceCallback != null) {
                    callbackSelect.lazySet(Pair(address, selectedDeviceCallback))
                }

                // startScan returns false only when no type is stored; the pending request is then
                // withdrawn and answered false.
                if (!startScan(true, address) && selectedDeviceCallback != null) {
                    callbackSelect.lazySet(null)
                    selectedDeviceCallback.selectedState(address, false)
                }
            })
        }
    }

    /**
     * True when a type is stored and the ids param exists, because split on a non-null string
     * always yields at least one element.
     */
    fun isConfigureSet(): Boolean {
        val type = getCurrentType()

        if (type != null) {
            val ids = FormUtil.i()?.getParamStr(DEV_CONF_IDS)?.split(DEV_CONF_IDS_SPLITTER)

            if (!ids.isNullOrEmpty()) {
                return true
            }
        }

        return false
    }

    /**
     * The stored record comes from the service's process list, not from the address argument,
     * which only goes to listeners.
     */
    fun change(address: String?) {
        saveCurrentDevice(SrvFab.i().getDevProcessList(FormUtil.getApplicationContext()), getCurrentType())
        invokeChange(address)
    }

    /**
     * Finds the last-selected record for the current user and type; a ManagerException is shown to
     * the user and null is returned.
     */
    fun getCurrentAddress(): String? {

        val search = DeviceDescSearch()
        search.userId = AppAuth.getUserIdCurrent()
        search.type = getCurrentType()
        search.lastSelect = true

        try {
            val item = DBFab.deviceDescManager?.getItem(search)
            if (item != null) {
                return item.address
            }
        } catch (e: ManagerException) {
            FormUtil.i()?.displayError(R.string.msg_error_dev_load, e)
        }

        return null
    }

    /**
     * Returns true whenever a type is stored, even if a scan was already running and nothing new
     * started; e.g. a second quick call returns true without scanning.
     */
    fun startScan(clearSelected: Boolean, address: String? = null): Boolean {
        val type = getCurrentType()

        if (type != null) {
            Log.d("[SCAN_STATE]", "startScan [invoke]")

            if (!scanRun.getAndSet(true)) {
                Log.d("[SCAN_STATE]", "startScan [preparing]")

                // The dialog is cancelled on the UI thread, which owns it.
                FormUtil.i()?.runOnUiThread(Runnable {
                    alertDevList?.cancel()
                    setAlertDevList(null)
                })

                if (clearSelected) {
                    change(null as String?)
                }

                alreadyScanStarted.lazySet(true)
                invokeScanState(true)

                // The scanner is started on the pool, targeting the given address or else the last
                // selected one.
                invokeLater(Runnable {
                    val act = FormUtil.i()?.activity
                    Log.d("[SCAN_STATE]", "startScan [preparing scanner]")
                    SrvFab.i().setScanFilter(act, null, type)
                    SrvFab.i().startScan(act, address ?: getCurrentAddress())
                })
            }

            return true
        } else {
            return false
        }
    }

    /**
     * Asks the service to stop on the pool, then polls every 20 ms for up to ten seconds. Because
     * scanRun clears only at the end of processScanReady, the wait covers that work too; returns
     * true when no scan remains.
     */
    fun stopScan(): Boolean {
        if (isScanning()) {
            invokeLater(Runnable { SrvFab.i().stopScan(FormUtil.i()?.activity) })

            val timeOut = System.currentTimeMillis() + 1000 * 10

            while (isScanning() && timeOut > System.currentTimeMillis()) {
                Thread.sleep(20)
            }

            if (!isScanning()) {
                Log.d("[SCAN_STATE]", "Scan stop: [OK]")
            } else {
                Log.d("[SCAN_STATE]", "Scan stop: [TIME_OUT]")
            }
        }

        return !isScanning()
    }

    fun isScanning(): Boolean {
        return scanRun.get()
    }

    /**
     * True as soon as any configuration supports the address; false for a null or empty list.
     */
    fun isSupportedConf(devAdr: String?, devConfLst: List<IDeviceConfigure>?): Boolean {
        if (!devConfLst.isNullOrEmpty()) {
            devConfLst.forEach {
                if (SrvFab.i().isSupportedConfig(FormUtil.i()?.activity, devAdr, it)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns null for an address with no reported states. For one device type it builds new
     * entries with state Normal, keeping id and value, from a copy of the values.
     */
    fun getElectrodeState(devAdr: String?): Collection<DevElState>? {
        if (devAdr != null && devElectrodeState.containsKey(devAdr)) {
            if (getCurrentType() == DeviceType.BRAINBIT) {
                val lst = devElectrodeState[devAdr]?.values

                if (lst != null) {
                    val res = ArrayList<DevElState>()

                    // BrainBit electrodes are always reported in the normal state
                    ArrayList(lst).forEach {
                        res.add(DevElState(it.elId, DevElState.ElState.Normal, it.elValue))
                    }

                    return res
                }
            }

            // This is the live values view of the inner map, not a copy.
            return devElectrodeState[devAdr]?.values
        }

        return null
    }

    /**
     * Joins the ids with the splitter, e.g. (3, 7) becomes "3:7".
     */
    private fun setIdsConf(vararg idConf: Long) {
        val sb = StringBuilder()

        idConf.forEach {
            if (sb.isNotEmpty()) {
                sb.append(DEV_CONF_IDS_SPLITTER)
            }

            sb.append(it)
        }

        FormUtil.i()?.saveParam(DEV_CONF_IDS, sb.toString())
    }

    /**
     * Ids with no stored configuration are skipped. A running scan is stopped before the list is
     * replaced. An empty result clears devices; otherwise, when calcRestart is true and the
     * remembered address is unsupported, restartScan runs.
     */
    private fun loadIdsConf(calcRestart: Boolean) {
        val ids = FormUtil.i()
                ?.getParamStr(DEV_CONF_IDS)
                ?.split(DEV_CONF_IDS_SPLITTER)

        if (!ids.isNullOrEmpty()) {
            val res = ArrayList<IDeviceConfigure>()

            ids.forEach {
                val conf = DBFab.deviceConfigureManager?.getItem(DeviceConfigureSearch(it.toLong()))

                if (conf != null) {
                    res.add(conf)
                }
            }

            stopScan()
            devConfCurrentLst = res

            if (res.isEmpty()) {
                clearCurrentDevs()
            } else {
                val adr = getCurrentAddress()

                if (!isSupportedConf(adr, res) && calcRestart) {
                    restartScan()
                }
            }
        }
    }

    /**
     * Always persists the ids, but skips the reload when each id is already in the current list;
     * e.g. current [1, 2] and a call with (2) returns early, leaving the list as [1, 2].
     */
    fun setDevConfCurrent(vararg idConf: Long) {
        if (idConf.isNotEmpty()) {
            setIdsConf(*idConf)

            devConfCurrentLst?.let {list ->
                val lst = ArrayList<IDeviceConfigure>()

                idConf.forEach {id ->
                    val conf = list.firstOrNull { it.id == id }
                    if (conf != null) {
                        lst.add(conf)
                    }
                }

                if (lst.size == idConf.size) {
                    return
                }
            }

            loadIdsConf(true)
        }
    }

    /**
     * Collects descriptors of the given type across configurations, keeping the first one per
     * channelId; if two configurations both define channel 1, the earlier one wins.
     */
    fun getChannelDesc(chType: ChannelType): List<IChannelDesc> {
        val lst = devConfCurrentLst

        if (lst.isNullOrEmpty()) {
            return emptyList()
        }

        val res = ArrayList<IChannelDesc>()

        lst.forEach {
            it.channels?.forEach { ch ->
                ch.desc?.forEach { desc ->
                    if (desc.type == chType) {
                        if (!res.any { it.channelId == desc.channelId }) {
                            res.add(desc)
                        }
                    }
                }
            }
        }

        return res
    }

    private fun invokeScanState(scanState: Boolean) {
        FormUtil.i()?.runOnUiThread(Runnable {
            callbackSearch.forEach { it.scanState(scanState) }
        })
    }

    private fun invokeDevSelected(dev: DevWrap) {
        FormUtil.i()?.runOnUiThread(Runnable {
            callbackSearch.forEach { it.deviceSelected(dev) }
        })
    }

    /**
     * A matching pending request is cleared and answered on the pool whatever the state; then
     * search listeners get a snapshot on the UI thread, with exceptions ignored.
     */
    private fun invokeDevSelectedState(dev: DevWrap, selectedState: Boolean) {
        val select = callbackSelect.get()

        if (select != null && select.first == dev.address) {
            callbackSelect.lazySet(null)
            es.execute(Runnable { select.second.selectedState(select.first, selectedState) })
        }

        FormUtil.i()?.runOnUiThread(Runnable {
            try {
                ArrayList(callbackSearch).forEach { it.deviceSelectedState(dev, selectedState) }
            } catch (e: Exception) {
            }
        })
    }

    private fun invokeChange(type: DeviceType?) {
        try {
            ArrayList(list).forEach { it.devTypeChange(type) }
        } catch (e: Exception) {
        }
    }

    private fun invokeChange(adr: String?) {
        try {
            ArrayList(list).forEach { it.devAddressChange(adr) }
        } catch (e: Exception) {
        }
    }

    /**
     * Built once and the same instance is passed to every selectDevProcess call.
     */
    private fun getDevCallback(): IDevCallback {
        if (devCallback == null) {
            devCallback = object : IDevCallback {

                // Only errors that carry a message resource are shown.
                override fun error(dev: DevWrap?, resId: Int?, ex: java.lang.Exception?, errorType: DevErrorType) {
                    resId?.let {
                        FormUtil.i()?.displayError(it, ex)
                    }
                }

                override fun powerValue(dev: DevWrap, level: Int) {
                }

                // Creates the per-address map on the first report; later reports with the same
                // electrode id overwrite the earlier entry.
                override fun electrodeState(dev: DevWrap, state: DevElState) {
                    val adr = dev.address

                    if (adr != null) {
                        if (devElectrodeState[adr] == null) {
                            devElectrodeState[adr] = mutableMapOf()
                        }

                        devElectrodeState[adr]?.put(state.elId, state)
                    }
                }

                // On connect, the address is persisted only after selectDevProcess set the flag;
                // every state change is forwarded either way.
                override fun state(dev: DevWrap, conn: Boolean) {
                    if (conn && devAlreadySelected.get()) {
                        change(dev.address)
                    }

                    invokeDevSelectedState(dev, conn)
                }
            }
        }

        return devCallback!!
    }

    /**
     * Returns the first record whose address matches the config's address, or null.
     */
    private fun findDevDesc(devLst: Collection<DeviceDesc>?, devConf: DevConf?): DeviceDesc? {
        if (!devLst.isNullOrEmpty() && devConf != null) {
            devLst.forEach {
                if (it.address == devConf.adr) {
                    return  it
                }
            }
        }

        return null
    }

    /**
     * Two phases: clear lastSelect on the current user's flagged records for the type, then update
     * or create a last-selected record for each device. With a null type or empty list only the
     * first phase runs; a missing manager returns at once.
     */
    private fun saveCurrentDevice(devLst: Collection<DevConf>?, type: DeviceType?) {
        try {
            // update no last select
            val search = DeviceDescSearch()
            val userId = AppAuth.getUserIdCurrent()
            search.userId = userId
            search.type = type
            search.lastSelect = true

            val mDevDesc = DBFab.deviceDescManager ?: return
            val devCache = mDevDesc.getItems(search)

            devCache?.forEach {
                it.lastSelect = false
                mDevDesc.saveItem(it)
            }

            if (type != null && devLst != null && devLst.isNotEmpty()) {
                val context = FormUtil.getApplicationContext()
                search.lastSelect = null
                val currDesc = mDevDesc.getItems(search)

                devLst.forEach {
                    var desc = findDevDesc(currDesc, it)

                    if (desc == null) {
                        desc = DeviceDesc()
                    } else if (desc.type != type) {
                        // A record with this address but another type is left alone, and only this
                        // device is skipped.
                        return@forEach
                    }

                    val devWrap = SrvFab.i().getDevWrap(context, it.adr)

                    desc.userId = userId
                    desc.lastSelect = true
                    desc.address = it.adr
                    desc.type = type
                    desc.sn = devWrap?.getSerialNumber()
                    // Without a service wrapper, the name falls back to the capitalized type name.
                    desc.name = if (devWrap != null) devWrap.name else type.name.capitalize()
                    desc.dateSelect = System.currentTimeMillis()
                    mDevDesc.saveItem(desc)
                }
            }
        } catch (e: ManagerException) {
            FormUtil.i()?.displayError(R.string.msg_error_dev_save, e)
        }
    }

    private fun invokeLater(r: Runnable) {
        es.execute(r)
    }

    private fun isDevSearchForm(): Boolean {
        return FormUtil.i()?.activity is DevSearchActivity
    }

    /**
     * With no remembered address, or on the search screen, it only reports the scan as stopped;
     * otherwise it connects the remembered address if found. A pending selectDevice request is
     * then connected or answered false.
     */
    private fun processScanReady() {
        Log.d("[SCAN_STATE]", "[processScanReady]")

        invokeLater(Runnable {
            val adr = getCurrentAddress()

            if (TextUtils.isEmpty(adr) || isDevSearchForm()) {
                invokeScanState(false)
            } else {
                val foundedList = getDevFoundedList(filterByConf = false)
                val isFounded = foundedList?.any { it.address == adr }

                if (isFounded == true) {
                    selectDevProcess(adr)
                }
            }

            val select = callbackSelect.get()

            if (select != null) {
                val foundedList = getDevFoundedList(filterByConf = false)
                val isFounded = foundedList?.any { it.address == select.first }

                if (isFounded == true) {
                    selectDevProcess(select.first)
                } else {
                    callbackSelect.lazySet(null)
                    select.second.selectedState(select.first, false)
                }
            }

            // Cleared last so stopScan's wait and isScanning cover the selection work above.
            scanRun.lazySet(false)
        })
    }

    /**
     * Rescans only when configurations exist, no supported device was found, an activity exists
     * and the search screen isn't showing; the stored address is kept.
     */
    private fun restartScan() {
        if (devConfCurrentLst.isNullOrEmpty()) {
            return
        }

        val lst = getDevFoundedList()

        if (lst.isNullOrEmpty()) {
            val activity = FormUtil.i()?.activity

            if (activity != null && !isDevSearchForm()) {
                invokeLater(Runnable {
                    stopScan()
                    clearCurrentDevs()
                    startScan(false)
                })
            }
        }
    }

    /**
     * Starts a scan on activity load only if none started before, configurations exist and the
     * service already lists found devices, checked without filtering.
     */
    private fun checkDev() {
        if (alreadyScanStarted.get()) {
            return
        }

        val lst = devConfCurrentLst

        if (lst.isNullOrEmpty()) {
            return
        }

        val foundedList = getDevFoundedList(filterByConf = false)

        if (!foundedList.isNullOrEmpty()) {
            startScan(false)
        }
    }
}
