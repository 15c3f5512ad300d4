package com.britedex.widget.service

import android.app.Application
import android.content.Context

import androidx.annotation.StringRes

import com.britedex.neurosdk.channels.ChannelType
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

/**
 * Mirrors IServiceBinder with a leading nullable Context on almost every call. The exceptions are
 * startService, which needs an Application, and isServiceRunning, which takes no Context.
 */
interface ISrvManager {

    /**
     * The only member that takes no Context at all.
     */
    val isServiceRunning: Boolean

    fun waitInit(context: Context?): Boolean

    /**
     * close
     * */
    fun stopService(context: Context?, stopApplication: Boolean)

    /**
     * Takes an Application rather than any Context, and the ISrvCallback must not be null. The two
     * flags share their names with setAutoCloseService and setAutoCloseApplication on the binder.
     */
    fun startService(
        context: Application, autoClose: Boolean,
        autoCloseApplication: Boolean, srvCallback: ISrvCallback
    )

    /*Device*/

    /**
     * set callback process on device
     *
     * @param context
     * @param cbDev dev callback
     * @param adr devices address
     */
    fun setDeviceProcess(context: Context?, cbDev: IDevCallback?, vararg adr: String?)

    /**
     * start scan devices
     *
     * @param context
     * @param address scan filter address
     */
    fun startScan(context: Context?, address: String?)

    /**
     * set device scan filter
     *
     * @param context
     * @param address address
     * @param type type device
     */
    fun setScanFilter(context: Context?, address: String?, type: DeviceType?)

    fun stopScan(context: Context?)

    fun getDevWrap(context: Context?, address: String?): DevWrap?

    fun getDevProcessList(context: Context?): Collection<DevConf>

    /**
     * Here callback is non-null, while IServiceBinder.addDevProcessCb also accepts null.
     */
    fun addDevProcessCb(context: Context?, adr: String?, callback: IDevCallback)

    fun removeProcessDevCb(context: Context?, adr: String?, callback: IDevCallback)

    /**
     * address defaults to null here and in the three methods below, as on the binder methods of
     * the same name.
     */
    fun startSignal(context: Context?, address: String? = null): Boolean

    fun stopSignal(context: Context?, address: String? = null): Boolean

    fun startElectrodeDetect(context: Context?, address: String? = null): Boolean

    fun stopElectrodeDetect(context: Context?, address: String? = null): Boolean

    fun isSupportedConfig(
        context: Context?,
        devWrap: DevWrap?, devUsrConfItem: IDeviceConfigure?
    ): Boolean

    /**
     * Of the three isSupportedConfig overloads, taking a DevWrap, an address, or only the
     * configuration, only this one requires a non-null configuration.
     */
    fun isSupportedConfig(context: Context?, devUsrConfItem: IDeviceConfigure): Boolean

    fun isSupportedConfig(
        context: Context?,
        devAdr: String?, devUsrConfItem: IDeviceConfigure?
    ): Boolean

    fun getDevSupportedConf(
        context: Context?,
        devUsrConfItem: IDeviceConfigure?,
        filter: DevScanFilter?
    ): DevWrap?

    fun isDevConnected(context: Context?): Boolean

    fun clearDeviceList(context: Context?)

    /**
     * clearCache defaults to false, matching IServiceBinder.getDeviceList.
     */
    fun getDeviceList(context: Context?, clearCache: Boolean = false): Collection<DevWrap>

    fun isScanning(context: Context?): Boolean

    fun addScan(context: Context?, scan: IDevScan)

    /**
     * Same as the two-argument addScan, but with invokeCurrentState passed explicitly.
     */
    fun addScan(context: Context?, scan: IDevScan, invokeCurrentState: Boolean)

    fun removeScan(context: Context?, scan: IDevScan)

    fun addConnectionStatePermanentCallback(context: Context?, callbackState: IDevCallbackState?)

    fun removeConnectionStatePermanentCallback(context: Context?, callbackState: IDevCallbackState?)

    fun clearBlind(context: Context?)

    /**
     * msgId is a string resource id and may be null. formatArgs are the format arguments for that
     * string.
     */
    fun sentNotifyBlind(context: Context?, @StringRes msgId: Int?, vararg formatArgs: Any)

    fun sentNotifyBlind(context: Context?, msg: String)

    /**
     * add scheduler task
     *
     * @param context
     * @param intervalSek interval seconds
     * @param task        callback
     */
    fun addTask(context: Context?, intervalSek: Double, task: ITaskService)

    fun removeTask(context: Context?, task: ITaskService)

    /**
     * null is accepted here. isSetDevConfigManager reports whether a custom manager is currently
     * set.
     */
    fun setDevConfigManager(context: Context?, devConfigManager: IDevConfigManager?)

    fun isSetDevConfigManager(context: Context?): Boolean

    /**
     * add data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> addChannelDataCallback(
        context: Context?, channelType: ChannelType,
        callback: IChannelData<out T>, channelId: String?, address: String? = null
    ): Boolean

    /**
     * remove data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> removeChannelDataCallback(
        context: Context?, channelType: ChannelType,
        callback: IChannelData<out T>, channelId: String?, address: String? = null
    )

    /**
     * add data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> addChannelDataCallback(
        context: Context?, channelType: ChannelCustomType,
        callback: IChannelData<out T>, channelId: String?, address: String? = null
    ): Boolean

    /**
     * remove data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> removeChannelDataCallback(
        context: Context?, channelType: ChannelCustomType,
        callback: IChannelData<out T>, channelId: String?, address: String? = null
    )
}
