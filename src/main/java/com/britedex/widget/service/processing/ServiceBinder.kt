/*
 * Adapts the device service to the IServiceBinder interface that clients get back when they bind
 * to the service. Each method forwards its call. Lifecycle, callback, task and notification calls
 * go to DevService itself. Scan, device list, configuration, channel data, electrode and signal
 * calls go to its deviceManager. The binder keeps no state of its own, so every answer reflects
 * the service at the moment of the call. Clients can call waitInit first to block until the
 * service reports it is initialized before using the other calls.
 */
package com.britedex.widget.service.processing

import android.os.Binder
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.service.IServiceBinder
import com.britedex.widget.service.ISrvCallback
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
import java.util.concurrent.TimeUnit

/**
 * Holds only the service reference passed in at construction, so every binder method acts on that
 * single DevService instance.
 */
internal class ServiceBinder(private val service: DevService) : Binder(), IServiceBinder {

	override fun onServiceClose() {
		// The safe call makes this a no-op when no service callback has been set.
		service.getServiceCallback()?.close()
	}

	override fun setCallback(callback: ISrvCallback?) {
		// Passing null here leaves no callback, which makes onServiceClose a no-op and
		// checkCallbackInit return false.
		service.setServiceCallback(callback)
	}

	override fun setAutoCloseService(autoCloseService: Boolean) {
		service.setAutoCloseService(autoCloseService)
	}

	override fun setAutoCloseApplication(autoCloseApplication: Boolean) {
		service.setAutoCloseApplication(autoCloseApplication)
	}

	override fun checkCallbackInit(): Boolean {
		// Returns false when no callback is set; otherwise the callback decides, using the
		// service's base context.
		return service.getServiceCallback()?.checkInit(service.baseContext) ?: false
	}

	// Polls for up to one minute until the service reports it is initialized
	override fun waitInit(): Boolean {
		if (!service.isInit()) {
			// The deadline is the current time plus 60000 ms. With a 100 ms sleep per pass, the
			// loop checks the flag about 600 times at most.
			var waiting = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)
			try {
				// The flag is checked before each sleep, so the loop exits within about 100 ms of
				// initialization finishing.
				while (waiting > System.currentTimeMillis() && !service.isInit()) Thread.sleep(100)
			} catch (e: InterruptedException) {
				// An interrupt ends the wait early and is only logged; the method then falls
				// through and returns the current flag.
				e.printStackTrace()
			}
			// Returns false on timeout or interrupt if the service is still not initialized.
			return service.isInit()
		}
		return true
	}

	override fun stopService(stopApplication: Boolean) {
		service.stop(stopApplication)
	}

	override fun addTask(intervalSek: Double, task: ITaskService) {
		service.addTask(intervalSek, task)
	}

	override fun removeTask(task: ITaskService) {
		service.removeTask(task)
	}

	override fun startScan(address: String?) {
		// Passing null forwards a null address unchanged; how that is treated is up to
		// deviceManager.startScan.
		service.deviceManager.startScan(address = address)
	}

	override fun stopScan() {
		service.deviceManager.stopScan()
	}

	override fun isScanning(): Boolean {
		return service.deviceManager.isScanning
	}

	override fun setDevConfigManager(devConfigManager: IDevConfigManager?) {
		service.deviceManager.devConfigManager = devConfigManager
	}

	override fun isSetDevConfigManager(): Boolean {
		// Reports true only while a non-null manager is set, so setDevConfigManager(null) turns
		// this false.
		return service.deviceManager.devConfigManager != null
	}

	override fun isDevConnected(): Boolean {
		// Takes no address and answers from deviceManager.isDevAllConnected, the all-devices
		// check.
		return service.deviceManager.isDevAllConnected()
	}

	override fun isSupportedConfig(devUsrConfItem: IDeviceConfigure): Boolean {
		return service.deviceManager.isSupportedConfig(devUsrConfItem)
	}

	override fun isSupportedConfig(devWrap: DevWrap?, devUsrConfItem: IDeviceConfigure?): Boolean {
		return service.deviceManager.isSupportedConfig(devWrap, devUsrConfItem)
	}

	override fun isSupportedConfig(devAdr: String?, devUsrConfItem: IDeviceConfigure?): Boolean {
		return service.deviceManager.isSupportedConfig(devAdr, devUsrConfItem)
	}

	override fun getDevSupportedConf(devUsrConfItem: IDeviceConfigure?, filter: DevScanFilter?): DevWrap? {
		return service.deviceManager.getDevSupportedConf(devUsrConfItem, filter)
	}

	override fun addScan(scan: IDevScan) {
		// Uses a named argument, so any other parameters of deviceManager.addScan keep their
		// defaults, unlike the overload below, which passes invokeCurrentState explicitly.
		service.deviceManager.addScan(scan = scan)
	}

	override fun addScan(scan: IDevScan, invokeCurrentState: Boolean) {
		service.deviceManager.addScan(scan, invokeCurrentState)
	}

	override fun removeScan(scan: IDevScan) {
		service.deviceManager.removeScan(scan)
	}

	override fun setScanFilter(address: String?, type: DeviceType?) {
		service.deviceManager.setScanFilter(address, type)
	}

	override fun getDeviceList(clearCache: Boolean): Collection<DevWrap> {
		return service.deviceManager.getDeviceList(clearCache)
	}

	override fun getDevWrap(address: String?): DevWrap? {
		return service.deviceManager.getDevWrap(address)
	}

	override fun getDevProcessList(): Collection<DevConf> {
		return service.deviceManager.devProcessList
	}

	override fun clearDeviceList() {
		service.deviceManager.clearDeviceList()
	}

	override fun setDeviceProcess(cbDev: IDevCallback?, vararg adr: String?) {
		// The spread operator passes each address as a separate vararg element rather than as one
		// array argument.
		service.deviceManager.setDeviceProcess(cbDev, *adr)
	}

	override fun addDevProcessCb(adr: String?, callback: IDevCallback?) {
		service.deviceManager.addDevProcessCb(adr, callback)
	}

	override fun removeProcessDevCb(adr: String?, callback: IDevCallback) {
		service.deviceManager.removeProcessDevCb(adr, callback)
	}

	override fun <T> addChannelDataCallback(
		channelType: ChannelType, callback: IChannelData<out T>, channelId: String?, address: String?
	): Boolean {
		// This overload and the one at 169 differ only in the channel type parameter. Kotlin picks
		// between ChannelType and ChannelCustomType at compile time.
		return service.deviceManager.addChannelDataCallback(channelType, callback, channelId, address)
	}

	override fun <T> removeChannelDataCallback(
		channelType: ChannelType, callback: IChannelData<out T>, channelId: String?, address: String?
	) {
		// Must be given the same channel type, channelId and address used when adding the callback
		// for deviceManager to match the registration.
		service.deviceManager.removeChannelDataCallback(channelType, callback, channelId, address)
	}

	override fun <T> addChannelDataCallback(
		channelType: ChannelCustomType, callback: IChannelData<out T>, channelId: String?, address: String?
	): Boolean {
		return service.deviceManager.addChannelDataCallback(channelType, callback, channelId, address)
	}

	override fun <T> removeChannelDataCallback(
		channelType: ChannelCustomType, callback: IChannelData<out T>, channelId: String?, address: String?
	) {
		service.deviceManager.removeChannelDataCallback(channelType, callback, channelId, address)
	}

	override fun startElectrodeDetect(address: String?): Boolean {
		return service.deviceManager.startElectrodeDetect(address)
	}

	override fun stopElectrodeDetect(address: String?): Boolean {
		return service.deviceManager.stopElectrodeDetect(address)
	}

	override fun startSignal(address: String?): Boolean {
		return service.deviceManager.startSignal(address)
	}

	override fun stopSignal(address: String?): Boolean {
		return service.deviceManager.stopSignal(address)
	}

	override fun addConnectionStatePermanentCallback(callbackState: IDevCallbackState?) {
		// Added through a separate permanent add/remove pair, distinct from the per-address
		// callbacks registered with addDevProcessCb.
		service.deviceManager.addConnectionStatePermanentCallback(callbackState)
	}

	override fun removeConnectionStatePermanentCallback(callbackState: IDevCallbackState?) {
		service.deviceManager.removeConnectionStatePermanentCallback(callbackState)
	}

	override fun clearBlind() {
		service.clearBlind()
	}

	override fun sentNotifyBlind(msgId: Int?, vararg formatArgs: Any) {
		// The Blind-suffixed binder method maps to the service's sentNotify. The spread operator
		// passes formatArgs on as individual arguments alongside the nullable message id.
		service.sentNotify(msgId, *formatArgs)
	}

	override fun sentNotifyBlind(msg: String) {
		// Forwards a ready-made text message, with no id or format arguments.
		service.sentNotify(msg)
	}
}
