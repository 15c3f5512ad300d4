/*
 * Wraps one SDK Device and keeps a cached connection state that only the device's parameter-change
 * notifications update. When the cached state changes to Connected, it reads the serial number
 * and, if they are still empty, fills the lists of supported channel types and parameter names,
 * then attaches a battery listener. When the cached state leaves Connected, the battery listener
 * is detached. State changes go to an optional IDevCallback held under a lock, to two one-shot
 * lists filled by connect and disconnect, and to a lasting listener list. The blocking connect and
 * disconnect calls poll the device's live state instead. Capability checks return false until the
 * first Connected notification has filled the cached lists.
 */
package com.britedex.widget.service.models

import android.text.TextUtils
import android.util.Log
import androidx.annotation.StringRes
import com.britedex.common.INotificationCallback
import com.britedex.neurosdk.Device
import com.britedex.neurosdk.channels.BaseChannel
import com.britedex.neurosdk.channels.BatteryChannel
import com.britedex.neurosdk.channels.ChannelInfo
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.neurosdk.channels.ConnectionStatsChannel
import com.britedex.neurosdk.channels.ElectrodesStateChannel
import com.britedex.neurosdk.channels.MEMSChannel
import com.britedex.neurosdk.channels.OrientationChannel
import com.britedex.neurosdk.channels.ResistanceChannel
import com.britedex.neurosdk.channels.RespirationChannel
import com.britedex.neurosdk.channels.SignalChannel
import com.britedex.neurosdk.parameters.Command
import com.britedex.neurosdk.parameters.Parameter
import com.britedex.neurosdk.parameters.ParameterName
import com.britedex.neurosdk.parameters.types.DeviceState
import com.britedex.widget.R
import com.britedex.widget.util.ConverterUtil
import java.util.AbstractMap
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * Construction fails with NullPointerException when device is null, because the init block checks
 * it before doing anything else.
 */
class DevWrap(
	val device: Device?,
	private var callback: IDevCallback?
) {
	companion object {
		private var TAG = "[DevWrap]"

		/**
		 * Matches case-insensitively on a substring, so "BrainBit_01" gives BRAINBIT. Every other
		 * name, including null, gives CALLIBRI.
		 */
		fun toDevType(name: String?): DeviceType {
			if (name?.lowercase(Locale.getDefault())?.contains("brainbit") == true) {
				return DeviceType.BRAINBIT
			}
			return DeviceType.CALLIBRI
		}

		/**
		 * Both the Callibri and Colibri spellings, with or without the Neurotech_ prefix, map to
		 * the same colour name. Unknown names and null are returned unchanged. The init block
		 * derives the device type from this display name, not from the raw name.
		 */
		fun toDevDisplayName(rawDeviceName: String?): String? {
			var deviceName = rawDeviceName;

			when (rawDeviceName) {
				"Neurotech_Callibri_R" -> deviceName = "Callibri Red"
				"Neurotech_Colibri_R" -> deviceName = "Callibri Red"
				"Neurotech_Callibri_B" -> deviceName = "Callibri Blue"
				"Neurotech_Callibri_W" -> deviceName = "Callibri White"
				"Neurotech_Callibri_Y" -> deviceName = "Callibri Yellow"

				"Neurotech_Colibri_B" -> deviceName = "Callibri Blue"
				"Neurotech_Colibri_W" -> deviceName = "Callibri White"
				"Neurotech_Colibri_Y" -> deviceName = "Callibri Yellow"

				"Callibri_Red" -> deviceName = "Callibri Red"
				"Callibri_Blue" -> deviceName = "Callibri Blue"
				"Callibri_White" -> deviceName = "Callibri White"
				"Callibri_Yellow" -> deviceName = "Callibri Yellow"
			}
			return deviceName;
		}
	}

	/**
	 * Guards only the callback field. The lists below rely on synchronized wrappers instead.
	 */
	private val lockCb: ReentrantLock = ReentrantLock(false)

	var address: String? = null
		private set
	var name: String? = null
		private set
	var type: DeviceType? = null
		private set

	private val channelTypes: MutableList<ChannelType> = Collections.synchronizedList(mutableListOf())
	private val paramNames: MutableList<ParameterName> = Collections.synchronizedList(mutableListOf())
	/**
	 * Holds one cached channel per type, paired with the channel id it was built for. A request
	 * for another id replaces the entry.
	 */
	private val channels: MutableMap<ChannelType, MutableMap.MutableEntry<BaseChannel<*>, String?>> =
		Collections.synchronizedMap(mutableMapOf())
	/**
	 * Keyed by channel name, which may be null. One list can hold infos of several channel types
	 * that share that name.
	 */
	private val channelInfoMap: MutableMap<String?, MutableList<ChannelInfo>> =
		Collections.synchronizedMap(mutableMapOf())
	private var batteryChannel: BatteryChannel? = null
	private var batteryChannelCb: INotificationCallback<Long>? = null
	/**
	 * stateList and stateDisconnectList are one-shot: invokeState clears them on the next state
	 * change. connectionStateList is kept until listeners are removed.
	 */
	private val stateList: MutableList<IDevCallbackState> = Collections.synchronizedList(mutableListOf())
	private val stateDisconnectList: MutableList<IDevCallbackState> = Collections.synchronizedList(mutableListOf())
	private val connectionStateList: MutableList<IDevCallbackState> = Collections.synchronizedList(mutableListOf())
	private var state: DeviceState? = null
	private var serialNumber: String? = null
	/**
	 * Stays 0 until the first battery reading that differs from it.
	 */
	private val batteryValue: AtomicInteger = AtomicInteger(0)

	init {
		if (this.device == null) {
			throw NullPointerException("device can't be NULL")
		}
		// Subscribed before the initial reads, and the same callback handles every later State
		// change.
		this.device.parameterChanged.subscribe(createCallback())
		try {
			this.state = this.device.readParam(ParameterName.State) as DeviceState?
			this.address = this.device.readParam(ParameterName.Address) as String?
			this.name = toDevDisplayName(this.device.readParam(ParameterName.Name) as String?)
			this.type = toDevType(this.name)
		} catch (ex: Exception) {
			// When any of the reads fails, the state counts as Disconnected. address, name and
			// type may then stay null, and the constructor's callback receives both the error and
			// a false state.
			this.state = DeviceState.Disconnected
			invokeError(R.string.msg_error_read_state, ex, DevErrorType.PARAM_READ)
			invokeState(false)
		}
	}

	/**
	 * Reflects the cached state, not a fresh read from the device. See isConnectRead for the live
	 * value.
	 */
	val connected: Boolean
		get() = state == DeviceState.Connected

	private fun createCallback(): INotificationCallback<ParameterName> {
		// Ignores every parameter except State.
		return INotificationCallback { _, param ->
			if (param == null) {
				return@INotificationCallback
			}
			try {
				when (param) {
					ParameterName.State -> {
						val currentState: DeviceState? = device?.let { it.readParam(ParameterName.State) as DeviceState? }
						Log.d("DEV_WRAP", "time: [${getDateTimeMsStr()}] [$address] State: [${currentState?.name}]")
						// Repeated notifications that carry the same state do nothing.
						if (currentState != this@DevWrap.state) {
							this@DevWrap.state = currentState
							if (this@DevWrap.connected) {
								// The serial number is read only while it is null. An unsupported
								// read stores "", which getSerialNumber treats as missing.
								if (this@DevWrap.serialNumber == null) {
									try {
										this@DevWrap.serialNumber =
											device?.let { it.readParam(ParameterName.SerialNumber) as String? }
									} catch (ex: UnsupportedOperationException) {
										this@DevWrap.serialNumber = ""
									}
								}
								// Filled only when empty, so a reconnect keeps the lists from the
								// first connection. This must run before initBatteryChannel, which
								// checks channelTypes.
								if (channelTypes.isEmpty()) {
									fillChannelType()
								}
								if (paramNames.isEmpty()) {
									fillParamName()
								}
								initBatteryChannel()
							} else {
								releaseBatteryChannel()
							}
							// Any state other than Connected, including null, is reported as
							// false.
							invokeState(this@DevWrap.state == DeviceState.Connected)
						}
					}
					else -> {
					}
				}
			} catch (ex: Exception) {
				// The state may already be updated when a later read fails. The failure is
				// reported as PARAM_READ.
				invokeError(R.string.msg_error_read_param, ex, DevErrorType.PARAM_READ)
			}
		}
	}

	protected fun getCallback(): IDevCallback? {
		this.lockCb.lock()
		try {
			return this.callback
		} finally {
			this.lockCb.unlock()
		}
	}

	/**
	 * Example: infos (A, Signal), (A, Resistance), (B, Signal) give the types [Signal, Resistance]
	 * and the map A→2 infos, B→1 info.
	 */
	private fun fillChannelType() {
		this.channelTypes.clear()
		this.channelInfoMap.clear()
		val infoList = this.device?.channels()
		if (infoList != null) {
			for (info in infoList) {
				val type = info.type
				if (type != null && !this.channelTypes.contains(type)) {
					this.channelTypes.add(type)
				}
				var listFreq = this.channelInfoMap[info.name]
				if (listFreq == null) {
					listFreq = mutableListOf()
					this.channelInfoMap[info.name] = listFreq
				}
				listFreq.add(info)
			}
		}
	}

	private fun fillParamName() {
		paramNames.clear()
		val paramsDef: Array<Parameter>? = this.device?.parameters()
		if (paramsDef != null) {
			for (paramDef in paramsDef) {
				if (!paramNames.contains(paramDef.name)) {
					paramNames.add(paramDef.name)
				}
			}
		}
	}

	/**
	 * paramLen is the new data length, and only the newest sample at index paramLen-1 is read. A
	 * length of 5 reads index 4, and a length of 0 or less is ignored. A callback fires only when
	 * the value changes.
	 */
	private fun readBattery(paramLen: Long) {
		if (this.batteryChannel != null && paramLen > 0) {
			val integers = batteryChannel?.readData(paramLen - 1, 1)
			if (integers != null && integers.isNotEmpty() && integers[0] != null) {
				if (integers[0] != null && batteryValue.get() != integers[0]) {
					this.batteryValue.lazySet(integers[0]!!)
					this@DevWrap.invokeBatteryPower(integers[0]!!)
				}
			}
		}
	}

	private fun releaseBatteryChannel() {
		if (this.batteryChannel != null) {
			this.batteryChannel?.dataLengthChanged?.unsubscribe(batteryChannelCb)
			this.batteryChannel = null
		}
	}

	/**
	 * Releasing first prevents a double subscription on repeated Connected changes. The callback
	 * object is created once and reused, so the unsubscribe in releaseBatteryChannel matches it. A
	 * failure is reported as BATTERY_STATE.
	 */
	private fun initBatteryChannel() {
		releaseBatteryChannel()
		if (this@DevWrap.isSupportedChannel(ChannelType.Battery)) {
			try {
				if (this.batteryChannelCb == null) {
					this.batteryChannelCb = INotificationCallback<Long> { _, paramLen ->
						if (paramLen != null) {
							readBattery(paramLen)
						}
					}
				}
				this.batteryChannel = BatteryChannel(this.device)
				batteryChannel!!.dataLengthChanged.subscribe(this.batteryChannelCb)
			} catch (ex: Exception) {
				this@DevWrap.invokeError(R.string.msg_error_dev_battery, ex, DevErrorType.BATTERY_STATE)
			}
		}
	}

	/**
	 * Logs the error when no callback is set.
	 */
	private fun invokeError(@StringRes msgId: Int, e: Exception, type: DevErrorType) {
		val callBack = this.getCallback()
		if (callBack != null) {
			callBack.error(this, msgId, e, type)
		} else {
			Log.e(TAG, "Device error", e)
		}
	}

	/**
	 * Notifies in this order: the main callback, connect waiters, disconnect waiters, then lasting
	 * listeners. The one-shot lists are copied and cleared before the calls, so a waiter added
	 * during the loop waits for the next change. A connect waiter receives false if the next
	 * change is not Connected.
	 */
	private fun invokeState(state: Boolean) {
		val callBack = this.getCallback()
		if (callBack != null) {
			callBack.state(this, state)
		}
		if (this.stateList.isNotEmpty()) {
			val stateListCp = ArrayList(this.stateList)
			this.stateList.clear()
			for (cb in stateListCp) {
				cb.state(this, state)
			}
		}
		if (this.stateDisconnectList.isNotEmpty()) {
			val stateListCp = ArrayList(this.stateDisconnectList)
			this.stateDisconnectList.clear()
			for (cb in stateListCp) {
				cb.state(this, state)
			}
		}
		if (this.connectionStateList.isNotEmpty()) {
			for (cb in this.connectionStateList) {
				cb.state(this, state)
			}
		}
	}

	private fun invokeBatteryPower(level: Int) {
		val callBack = this.getCallback()
		if (callBack != null) {
			callBack.powerValue(this, level)
		}
	}

	fun setCallback(callback: IDevCallback?) {
		this.lockCb.lock()
		try {
			this.callback = callback
		} finally {
			this.lockCb.unlock()
		}
	}

	// Falls back to the device address when no usable serial number is known
	fun getSerialNumber(): String? {
		// null, "" and "0" all count as missing. For example, serial "0" returns the address.
		if (serialNumber.isNullOrEmpty() || serialNumber == 0.toString()) {
			return address
		}
		return this.serialNumber
	}

	/**
	 * When already connected, the callback runs at once on the caller's thread. Otherwise it is
	 * queued for the next state change, and the call returns without waiting.
	 */
	fun connect(callbackState: IDevCallbackState? = null) {
		if (this@DevWrap.connected) {
			callbackState?.state(this, true)
			return
		} else {
			if (callbackState != null) {
				this.stateList.add(callbackState)
			}
			device?.connect()
			Log.d("DEV_WRAP", "time: [${getDateTimeMsStr()}] Connect... [${address}]")
		}
	}

	/**
	 * The battery channel is dropped in both branches. finalize is called on the device only after
	 * a disconnect request.
	 */
	fun disconnect(callbackState: IDevCallbackState? = null, finalize: Boolean = false) {
		if (!connected) {
			callbackState?.state(this, false)
		} else {
			if (callbackState != null) {
				this.stateDisconnectList.add(callbackState)
			}
			device?.disconnect()
			Log.d("DEV_WRAP", "time: [${getDateTimeMsStr()}] Disconnect... [${address}]")
			if (finalize) {
				device?.finalize()
			}
		}
		if (this.batteryChannel != null) {
			if (this.batteryChannelCb != null) {
				batteryChannel?.dataLengthChanged?.unsubscribe(this.batteryChannelCb)
			}
			this.batteryChannel = null
		}
	}

	/**
	 * Reads the live state, because the blocking methods cannot wait for the notification thread
	 * to update the cached state.
	 */
	private fun isConnectRead(): Boolean {
		return (this.device?.readParam(ParameterName.State) as DeviceState?) == DeviceState.Connected
	}

	@Throws(InterruptedException::class)
	fun connectBlock(timeOutMs: Long = 5000): Boolean {
		if (this@DevWrap.connected) {
			return true
		}
		if (this.device != null) {
			this.device.connect()
			Log.d("DEV_WRAP", "time: [${getDateTimeMsStr()}] Connect(block)... [${address}]")
			Thread.sleep(50)
			var toTime = System.currentTimeMillis() + if (timeOutMs <= 0) 60000L else timeOutMs
			while (!isConnectRead() && toTime > System.currentTimeMillis()) {
				Thread.sleep(20)
			}
			if (isConnectRead()) {
				Thread.sleep(50)
			}
			return isConnectRead()
		}
		return false
	}

	private fun getDateTimeMsStr(): String {
		return ConverterUtil.formatDateTimeDotFull(Date())
	}

	@Throws(InterruptedException::class)
	fun disconnectBlock(timeOutMs: Long = 5000, force: Boolean = false): Boolean {
		if (!this@DevWrap.connected && !force) {
			return true
		}
		if (this.device != null) {
			this.device.disconnect()
			Log.d("DEV_WRAP", "time: [${getDateTimeMsStr()}] Disconnect(block)... [${address}]")
			Thread.sleep(50)
			var toTime = System.currentTimeMillis() + if (timeOutMs <= 0) 60000L else timeOutMs
			while (isConnectRead() && toTime > System.currentTimeMillis()) {
				Thread.sleep(20)
			}
			if (!isConnectRead()) {
				Thread.sleep(50)
			}
			return !isConnectRead()
		}
		return false
	}

	/**
	 * Both overloads and isSupportedParam return false until the lists are filled on connection.
	 */
	fun isSupportedChannel(type: ChannelType?): Boolean {
		return type !== null && this.channelTypes.contains(type)
	}

	fun isSupportedChannel(types: List<ChannelType>): Boolean {
		return this.type !== null && this.channelTypes.containsAll(types)
	}

	fun isSupportedParam(name: ParameterName?): Boolean {
		return name !== null && this.paramNames.contains(name)
	}

	fun getBatteryValue(): Int {
		return this.batteryValue.get()
	}

	/**
	 * This overload skips duplicates, but the list overload does not. A listener added twice
	 * through it is called twice.
	 */
	fun addConnectionStateListener(callbackState: IDevCallbackState?) {
		if (callbackState != null && !this.connectionStateList.contains(callbackState)) {
			this.connectionStateList.add(callbackState)
		}
	}

	fun addConnectionStateListener(callbackStates: List<IDevCallbackState>?) {
		if (!callbackStates.isNullOrEmpty()) {
			this.connectionStateList.addAll(callbackStates)
		}
	}

	/**
	 * Removes one occurrence, while the list overload removes all matching ones.
	 */
	fun removeConnectionStateListener(callbackState: IDevCallbackState?) {
		if (callbackState != null) {
			this.connectionStateList.remove(callbackState)
		}
	}

	fun removeConnectionStateListener(callbackStates: List<IDevCallbackState>?) {
		if (callbackStates != null && this.connectionStateList.isNotEmpty()) {
			this.connectionStateList.removeAll(callbackStates)
		}
	}

	/**
	 * Only the Signal, MEMS, Resistance and Respiration types map to commands. Other types return
	 * false, and the result is that of executeCommand.
	 */
	fun start(type: ChannelType?): Boolean {
		if (type === null) {
			return false
		}
		when (type) {
			ChannelType.Signal -> return executeCommand(Command.StartSignal)
			ChannelType.MEMS -> return executeCommand(Command.StartMEMS)
			ChannelType.Resistance -> return executeCommand(Command.StartResist)
			ChannelType.Respiration -> return executeCommand(Command.StartRespiration)
			else -> {
			}
		}
		return false
	}

	fun stop(type: ChannelType?): Boolean {
		if (type === null) {
			return false
		}
		when (type) {
			ChannelType.Signal -> return executeCommand(Command.StopSignal)
			ChannelType.MEMS -> return executeCommand(Command.StopMEMS)
			ChannelType.Resistance -> return executeCommand(Command.StopResist)
			ChannelType.Respiration -> return executeCommand(Command.StopRespiration)
			else -> {
			}
		}
		return false
	}

	/**
	 * EnableMotionAssistant and FindMe pass regardless of the channel list. Unlisted commands
	 * fail.
	 */
	private fun isSupportedCommand(cmd: Command?): Boolean {
		if (cmd === null) {
			return false
		}
		when (cmd) {
			Command.StartSignal,
			Command.StopSignal -> return this@DevWrap.isSupportedChannel(ChannelType.Signal)
			Command.StartMEMS,
			Command.StopMEMS -> return this@DevWrap.isSupportedChannel(ChannelType.MEMS)
			Command.StartResist,
			Command.StopResist -> return this@DevWrap.isSupportedChannel(ChannelType.Resistance)
			Command.StartRespiration, Command.StopRespiration -> return this@DevWrap
				.isSupportedChannel(ChannelType.Respiration)
			Command.EnableMotionAssistant,
			Command.FindMe -> return true
			else -> {
			}
		}
		return false
	}

	/**
	 * Short-circuits: an unsupported command or a disconnected device returns false without
	 * calling the device.
	 */
	fun executeCommand(cmd: Command): Boolean {
		return this@DevWrap.isSupportedCommand(cmd) && this@DevWrap.connected && this@DevWrap.device!!.execute(cmd)
	}

	/**
	 * A cached channel is returned only for the same type and an equal id under TextUtils.equals,
	 * where null equals null. Example: asking for Signal "A", then "B", then "A" again builds
	 * three channels. Signal falls back to the default constructor when no info matches the id.
	 * Resistance without an info returns null and caches nothing. The cast is unchecked, so a
	 * wrong TChannel fails where the caller uses it.
	 */
	fun <TChannel : BaseChannel<out Any?>?> getDevChannel(type: ChannelType?, channelId: String?): TChannel? {
		if (type !== null && isSupportedChannel(type)) {
			if (this.channels.containsKey(type) && TextUtils.equals(this.channels[type]?.value, channelId)) {
				return this.channels[type]?.key as TChannel
			}
			var chObj: BaseChannel<*>? = null
			when (type) {
				ChannelType.Battery -> chObj = BatteryChannel(this.device)
				ChannelType.Signal -> chObj = getChannelInfo(channelId, ChannelType.Signal)
					?.let {
						SignalChannel(this.device, it)
					}
					?: SignalChannel(this.device)
				ChannelType.ElectrodesState -> chObj = ElectrodesStateChannel(this.device)
				ChannelType.ConnectionStats -> chObj = ConnectionStatsChannel(this.device)
				ChannelType.MEMS -> chObj = MEMSChannel(this.device)
				ChannelType.Respiration -> chObj = RespirationChannel(this.device)
				ChannelType.Orientation -> chObj = OrientationChannel(this.device)
				ChannelType.Resistance -> {
					chObj = getChannelInfo(channelId, ChannelType.Resistance)?.let { ResistanceChannel(this.device, it) }
				}
				else -> {
				}
			}

			if (chObj != null) {
				this.channels[type] = AbstractMap.SimpleEntry(chObj, channelId)
			}
			return chObj as TChannel?
		}
		return null
	}

	@Throws(UnsupportedOperationException::class)
	fun <CL_DATA : Any?> setParam(paramName: ParameterName?, paramVal: CL_DATA) {
		if (paramName != null) {
			this.device?.setParam(paramName, paramVal)
		}
	}

	/**
	 * The cast is unchecked: a wrong CL_DATA surfaces only where the caller uses the value.
	 */
	fun <CL_DATA : Any?> readParam(paramName: ParameterName?): CL_DATA? {
		if (paramName != null) {
			return this.device?.readParam(paramName) as CL_DATA
		}
		return null
	}

	/**
	 * Looks up by channel name, then takes the first info of the requested type.
	 */
	fun getChannelInfo(id: String?, type: ChannelType): ChannelInfo? {
		return this.channelInfoMap[id]?.firstOrNull { type === it.type }
	}

	/**
	 * Searches every name group. It returns an empty list, not null, when nothing matches.
	 */
	fun getChannelInfo(type: ChannelType): MutableList<ChannelInfo>? {
		val channels = mutableListOf<ChannelInfo>()
		for ((_, value) in this.channelInfoMap) {
			if (!value.isNullOrEmpty()) {
				for (info in value) {
					if (type === info.type) {
						channels.add(info)
					}
				}
			}
		}
		return channels
	}

	override fun toString(): String {
		return "DevWrap(" +
				"state=$state, " +
				"address=$address, " +
				"serialNumber=$serialNumber, " +
				"name=$name, " +
				"type=$type" +
				")"
	}

	@Throws(InterruptedException::class)
	fun isOnlineDev(timeOutMs: Long = 30000): Boolean {
		if (this.connected) {
			return true
		}
		if (connectBlock(timeOutMs)) {
			disconnectBlock(timeOutMs, true)
			return true
		} else {
			disconnectBlock(timeOutMs, true)
			return false
		}
	}
}
