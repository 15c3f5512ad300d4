package com.britedex.widget.service

import android.os.IBinder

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
 * Being an IBinder, an implementation can be returned from a bound service and also called through
 * these methods. Methods taking an address default it to null where a default is shown.
 */
interface IServiceBinder : IBinder {
    /**
     * check thread init
     * */
    fun waitInit(): Boolean

    /**
     * check callback init
     * */
    fun checkCallbackInit(): Boolean

    /**
     * auto close application
     * */
    fun setAutoCloseApplication(autoCloseApplication: Boolean)

    /**
     * auto close service
     * */
    fun setAutoCloseService(autoCloseService: Boolean)

    /**
     * close
     * */
    fun onServiceClose()

    /**set custom devices configurations*/
    fun setDevConfigManager(devConfigManager: IDevConfigManager?)

    /**is set custom devices configurations !default devices config!*/
    fun isSetDevConfigManager(): Boolean

    /**set callback */
    fun setCallback(callback: ISrvCallback?)

    /**set process on device*/
    fun setDeviceProcess(cbDev: IDevCallback?, vararg adr: String?)

    /**start scan devices*/
    fun startScan(address: String?)

    /**
     * Unlike startScan, this takes a DeviceType as well as an address, and either may be null.
     */
    fun setScanFilter(address: String?, type: DeviceType?)

    /**stop scan devices*/
    fun stopScan()

    /**get dev config from address*/
    fun getDevWrap(address: String?): DevWrap?

    /**get processing dev config*/
    fun getDevProcessList(): Collection<DevConf>

    /**add process dev callback*/
    fun addDevProcessCb(adr: String?, callback: IDevCallback?)

    /**remove process dev callback*/
    fun removeProcessDevCb(adr: String?, callback: IDevCallback)

    /**start device  signal*/
    fun startSignal(address: String? = null): Boolean

    /**stop device signal*/
    fun stopSignal(address: String? = null): Boolean

    /**start device electrode detect*/
    fun startElectrodeDetect(address: String? = null): Boolean

    /**stop device electrode detect*/
    fun stopElectrodeDetect(address: String? = null): Boolean

    /**check device supported configuration*/
    fun isSupportedConfig(devWrap: DevWrap?, devUsrConfItem: IDeviceConfigure?): Boolean

    /**check device supported configuration*/
    fun isSupportedConfig(devAdr: String?, devUsrConfItem: IDeviceConfigure?): Boolean

    /**check device supported configuration*/
    fun isSupportedConfig(devUsrConfItem: IDeviceConfigure): Boolean

    /**get device support configuration*/
    fun getDevSupportedConf(devUsrConfItem: IDeviceConfigure?, filter: DevScanFilter?): DevWrap?

    /**check device connected*/
    fun isDevConnected(): Boolean

    /**device list*/
    fun getDeviceList(clearCache: Boolean = false): Collection<DevWrap>

    /**is scanning*/
    fun isScanning(): Boolean

    /**add scan manager*/
    fun addScan(scan: IDevScan)

    /**
     * Same as the single-argument addScan, but the caller sets invokeCurrentState explicitly
     * instead of leaving it to the implementation.
     */
    fun addScan(scan: IDevScan, invokeCurrentState: Boolean)

    /**remove scan manager*/
    fun removeScan(scan: IDevScan)

    /**add constant connection state*/
    fun addConnectionStatePermanentCallback(callbackState: IDevCallbackState?)

    /**remove constant connection state*/
    fun removeConnectionStatePermanentCallback(callbackState: IDevCallbackState?)

    /**clear blind message callback*/
    fun clearBlind()

    /**remove all selected devices*/
    fun clearDeviceList()

    /**set text on notify panel*/
    fun sentNotifyBlind(@StringRes msgId: Int?, vararg formatArgs: Any)

    /**set text on notify panel*/
    fun sentNotifyBlind(msg: String)

    /**
     * add scheduler task
     * @param intervalSek - interval seconds
     * @param task - callback
     * */
    fun addTask(intervalSek: Double, task: ITaskService)

    /**
     * Counterpart of addTask. It takes the ITaskService instance that was registered, not an
     * interval.
     */
    fun removeTask(task: ITaskService)

    /**
     * stop service
     * @param stopApplication stop app or stop service
     * */
    fun stopService(stopApplication: Boolean)

    /**
     * add data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> addChannelDataCallback(
        channelType: ChannelType,
        callback: IChannelData<out T>,
        channelId: String?, address: String? = null
    ): Boolean

    /**
     * remove data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> removeChannelDataCallback(
        channelType: ChannelType, callback: IChannelData<out T>,
        channelId: String?, address: String? = null
    )

    /**
     * add data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> addChannelDataCallback(
        channelType: ChannelCustomType, callback: IChannelData<out T>,
        channelId: String?, address: String? = null
    ): Boolean

    /**
     * remove data recive callback
     * @param channelType - type of channel
     * @param callback - callback
     * @param channelId - channel id
     * @param address - device adress - null for all devices
     * */
    fun <T> removeChannelDataCallback(
        channelType: ChannelCustomType, callback: IChannelData<out T>,
        channelId: String?, address: String? = null
    )
}
