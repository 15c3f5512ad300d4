/*
 * Forwards every call from the app to the running DevService through its binder, as one shared
 * instance reached through i. startService prepares FormUtil, starts the foreground service and
 * then binds asynchronously to hand over the callback and auto-close flags. waitInit blocks on a
 * synchronous bind for up to 30 seconds. Scan, config, electrode and signal calls first check
 * DevService.isServiceRunning, while the device, channel, task and notification calls rely only on
 * the binder being non-null. Each fallback is a no-op, false, null or an empty list, so callers
 * get a default result rather than an exception when the service is absent.
 */
package com.britedex.widget.service.processing

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.service.IServiceBinder
import com.britedex.widget.service.ISrvCallback
import com.britedex.widget.service.ISrvManager
import com.britedex.widget.service.conf.DevConf
import com.britedex.widget.service.conf.IDevConfigManager
import com.britedex.widget.service.models.ChannelCustomType
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.models.IChannelData
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.service.models.IDevCallbackState
import com.britedex.widget.service.models.IDeviceConfigure
import com.britedex.widget.service.scan.DevScanFilter
import com.britedex.widget.service.scan.IDevScan
import com.britedex.widget.service.task.ITaskService
import com.britedex.widget.util.FormUtil
import java.util.concurrent.TimeUnit

/**
 * The private constructor means the only instance is the one built by Holder and exposed through
 * i. The context parameters are ignored by every method except startService and waitInit.
 */
class SrvManager private constructor() : ISrvManager {

    companion object {
        /**
         * Both the lazy delegate, which is synchronized by default, and the Holder object defer
         * construction until i is first read.
         */
        val i: SrvManager by lazy { Holder.inst }
    }

    private val TAG = "[SrvManager]"

    /**
     * This is read fresh from DevService on every access and never cached, so it becomes null
     * again once the service stops. Two reads inside one method may see different values.
     */
    private val binder: IServiceBinder?
        get() {
            return DevService.binder()
        }

    /* =========================
     *       Service
     * =========================
     * */

    override fun startService(context: Application, autoClose: Boolean, autoCloseApplication: Boolean, srvCallback: ISrvCallback) {
        // FormUtil is initialized before the running check, so it is ready even when the service
        // was started earlier or elsewhere.
        if (!FormUtil.isInit()) {
            FormUtil.init(context)
        }
        val isServiceRunning = isServiceRunning
        // An early return here means a second call while the service is running does not reapply
        // srvCallback, autoClose or autoCloseApplication. The new values are silently dropped.
        if (isServiceRunning) {
            return
        }

        val intent = Intent(context, DevService::class.java)
        // On newer Android versions the platform requires the started service to promote itself to
        // the foreground shortly after this call.
        ContextCompat.startForegroundService(context, intent)

        // The bind finishes later, so the callback and flags may not yet be set when startService
        // returns. If the bound binder is null, run skips the whole block.
        DevSrvConnection.async(context, object : DevSrvConnection.ITaskConnection<Void?> {
            override fun process(binder: IServiceBinder?): Void? {
                binder?.run {
                    setCallback(srvCallback)
                    setAutoCloseService(autoClose)
                    setAutoCloseApplication(autoCloseApplication)
                }
                return null
            }
        })
    }

    override fun stopService(context: Context?, stopApplication: Boolean) {
        if (!isServiceRunning) {
            return
        }
        binder?.stopService(stopApplication)
    }

    override fun waitInit(context: Context?): Boolean {
        val isServiceRunning = isServiceRunning
        if (!isServiceRunning) {
            return false
        }
        // The null check comes after the running check, so a stopped service returns false without
        // logging.
        if (context == null) {
            Log.w(TAG, "waitInit context: [NULL]")
            return false
        }
        // The timeout is 30 seconds, which is 30000 ms. A null result from the sync call, or from
        // a null binder inside process, becomes false.
        return DevSrvConnection.sync<Boolean?>(context, TimeUnit.SECONDS.toMillis(30), object : DevSrvConnection.ITaskConnection<Boolean?> {
            override fun process(binder: IServiceBinder?): Boolean? {
                return binder?.waitInit() ?: false
            }
        }) ?: false
    }

    /* =========================
     *          Scan
     * =========================
     * */

    override fun startScan(context: Context?, address: String?) {
        // Like the other guarded calls, this one does nothing when the service is not running. It
        // also does nothing when the binder is momentarily null.
        if (!isServiceRunning) {
            return
        }
        binder?.startScan(address)
    }

    override fun stopScan(context: Context?) {
        if (!isServiceRunning) {
            return
        }
        binder?.stopScan()
    }

    override fun isScanning(context: Context?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.isScanning() ?: false
    }

    /**
     * Установка обработчика конфигурации устройств - [IDevConfigManager]
     *
     * @param devConfigManager - [IDevConfigManager]
     */
    override fun setDevConfigManager(context: Context?, devConfigManager: IDevConfigManager?) {
        if (!isServiceRunning) {
            return
        }

        binder?.setDevConfigManager(devConfigManager)
    }

    override fun isSetDevConfigManager(context: Context?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.isSetDevConfigManager() ?: false
    }

    override fun isDevConnected(context: Context?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.isDevConnected() ?: false
    }

    /**
     * These three overloads name the target device in different ways: implicitly, by DevWrap, or
     * by address string. They share the same guard and false fallback.
     */
    override fun isSupportedConfig(context: Context?, devUsrConfItem: IDeviceConfigure): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.isSupportedConfig(devUsrConfItem) ?: false
    }

    override fun isSupportedConfig(context: Context?, devWrap: DevWrap?, devUsrConfItem: IDeviceConfigure?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.isSupportedConfig(devWrap, devUsrConfItem) ?: false
    }

    override fun isSupportedConfig(context: Context?, devAdr: String?, devUsrConfItem: IDeviceConfigure?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.isSupportedConfig(devAdr, devUsrConfItem) ?: false
    }

    /**
     * This returns null both when the service is stopped and when the binder returns no match, so
     * callers cannot tell the two cases apart.
     */
    override fun getDevSupportedConf(context: Context?, devUsrConfItem: IDeviceConfigure?, filter: DevScanFilter?): DevWrap? {
        if (!isServiceRunning) {
            return null
        }
        return binder?.getDevSupportedConf(devUsrConfItem, filter);
    }

    /* =========================
     *      Scan Callback
     * =========================
     * */

    override fun addScan(context: Context?, scan: IDevScan) {
        if (!isServiceRunning) {
            return
        }
        binder?.addScan(scan)
    }

    /**
     * The invokeCurrentState flag is passed through unchanged. What it triggers is decided by the
     * binder.
     */
    override fun addScan(context: Context?, scan: IDevScan, invokeCurrentState: Boolean) {
        if (!isServiceRunning) {
            return
        }
        binder?.addScan(scan, invokeCurrentState)
    }

    override fun removeScan(context: Context?, scan: IDevScan) {
        if (!isServiceRunning) {
            return
        }
        binder?.removeScan(scan)
    }

    override fun setScanFilter(context: Context?, address: String?, type: DeviceType?) {
        if (!isServiceRunning) {
            return
        }
        binder?.setScanFilter(address, type)
    }

    /* =========================
     *         Device
     * =========================
     * */

    override fun getDeviceList(context: Context?, clearCache: Boolean): Collection<DevWrap> {
        // Unlike the sections above, the device calls skip the running check. A missing binder
        // yields an empty list instead.
        return binder?.getDeviceList(clearCache) ?: emptyList()
    }

    override fun getDevWrap(context: Context?, address: String?): DevWrap? {
        return binder?.getDevWrap(address)
    }

    override fun getDevProcessList(context: Context?): Collection<DevConf> {
        return binder?.getDevProcessList() ?: emptyList()
    }

    override fun clearDeviceList(context: Context?) {
        binder?.clearDeviceList()
    }

    override fun setDeviceProcess(context: Context?, cbDev: IDevCallback?, vararg adr: String?) {
        // The spread operator passes the vararg addresses on as individual arguments, so zero
        // addresses are forwarded as an empty array.
        binder?.setDeviceProcess(cbDev, *adr)
    }
    override fun addDevProcessCb(context: Context?, adr: String?, callback: IDevCallback) {
        binder?.addDevProcessCb(adr, callback)
    }


    override fun removeProcessDevCb(context: Context?, adr: String?, callback: IDevCallback) {
        binder?.removeProcessDevCb(adr, callback)
    }

    /* =========================
     *         Channel
     * =========================
     * */

    override fun <T> addChannelDataCallback(context: Context?, channelType: ChannelType, callback: IChannelData<out T>, channelId: String?, address: String?): Boolean {
        // Registration reports false when there is no binder. Otherwise the binder's own answer is
        // returned.
        return binder?.addChannelDataCallback(channelType, callback, channelId, address) ?: false
    }

    override fun <T> removeChannelDataCallback(context: Context?, channelType: ChannelType, callback: IChannelData<out T>, channelId: String?, address: String?) {
        binder?.removeChannelDataCallback(channelType, callback, channelId, address)
    }

    /**
     * This overload accepts ChannelCustomType instead of the SDK ChannelType and otherwise behaves
     * identically.
     */
    override fun <T> addChannelDataCallback(context: Context?, channelType: ChannelCustomType, callback: IChannelData<out T>, channelId: String?, address: String?): Boolean {
        return binder?.addChannelDataCallback(channelType, callback, channelId, address) ?: false
    }

    override fun <T> removeChannelDataCallback(context: Context?, channelType: ChannelCustomType, callback: IChannelData<out T>, channelId: String?, address: String?) {
        binder?.removeChannelDataCallback(channelType, callback, channelId, address)
    }

    /**
     * The electrode and signal calls return false when the service is stopped or unbound.
     * Otherwise they return the binder's result for the given address.
     */
    override fun startElectrodeDetect(context: Context?, address: String?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.startElectrodeDetect(address) ?: false
    }

    override fun stopElectrodeDetect(context: Context?, address: String?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.stopElectrodeDetect(address) ?: false
    }

    override fun startSignal(context: Context?, address: String?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.startSignal(address) ?: false
    }

    override fun stopSignal(context: Context?, address: String?): Boolean {
        if (!isServiceRunning) {
            return false
        }
        return binder?.stopSignal(address) ?: false
    }

    /* =========================
     *          Task
     * =========================
     * */

    override fun addTask(context: Context?, intervalSek:Double, task: ITaskService) {
        // The interval is forwarded unchanged. When the binder is null the task is dropped without
        // any signal to the caller.
        binder?.addTask(intervalSek, task)
    }

    override fun removeTask(context: Context?, task: ITaskService) {
        binder?.removeTask(task)
    }



    /**
     * This is a live read of DevService's flag, used as the guard by most methods above.
     */
    override val isServiceRunning: Boolean
        get() {
            return DevService.isServiceRunning
        }

    /* =========================
     *    System Service Calls
     * =========================
     * */

    override fun addConnectionStatePermanentCallback(context: Context?, callbackState: IDevCallbackState?) {
        // also is used only for the side effect here. It does the same null-skip as a plain safe
        // call.
        binder?.also {
            it.addConnectionStatePermanentCallback(callbackState)
        }
    }

    override fun removeConnectionStatePermanentCallback(context: Context?, callbackState: IDevCallbackState?) {
        binder?.also {
            it.removeConnectionStatePermanentCallback(callbackState)
        }
    }

    override fun clearBlind(context: Context?) {
        binder?.clearBlind()
    }

    /**
     * A nullable msgId and the format arguments are spread through to the binder's matching
     * overload.
     */
    override fun sentNotifyBlind(context: Context?, msgId: Int?, vararg formatArgs: Any) {
        binder?.sentNotifyBlind(msgId, *formatArgs)
    }

    override fun sentNotifyBlind(context: Context?, msg: String) {
        binder?.sentNotifyBlind(msg)
    }

    /* =========================
     *          Holder
     * =========================
     * */

    private object Holder {
        /**
         * JVM class initialization runs exactly once, so this constructor call happens a single
         * time even under concurrent first access.
         */
        val inst = SrvManager()
    }

}
