/*
 * Configures a sensor device from an IDeviceConfigure: it writes device parameters, builds a cache
 * of physical and derived (custom) channels, and starts or stops the physical data streams. A
 * subclass supplies the device through getDevices. start runs parameter setup, then channel setup,
 * then physical start, and marks the instance started only if all three succeed. Derived channels
 * are built recursively from descriptor trees: each root descriptor is resolved first, and the
 * resulting wraps are cached in the shared channels map, where later lookups and listener calls
 * reuse them. The callback from getDevCallback re-applies parameters and channels when the device
 * reconnects, and forwards errors, state and power changes to devUserCallbacks.
 */
package com.britedex.widget.service.conf

import android.text.TextUtils
import android.util.Log

import androidx.annotation.StringRes

import com.britedex.extensions.channels.ecg.EcgChannel
import com.britedex.extensions.channels.ecg.HeartRateChannel
import com.britedex.extensions.channels.ecg.RPeakChannel
import com.britedex.extensions.channels.ecg.StressIndexChannel
import com.britedex.extensions.channels.eeg.EegArtifactChannel
import com.britedex.extensions.channels.eeg.EegChannel
import com.britedex.extensions.channels.eeg.EegIndex
import com.britedex.extensions.channels.eeg.EegIndexChannel
import com.britedex.neurosdk.channels.BaseChannel
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.neurosdk.channels.ElectrodesStateChannel
import com.britedex.neurosdk.channels.SignalChannel
import com.britedex.neurosdk.parameters.ParameterName
import com.britedex.neurosdk.parameters.types.ADCInput
import com.britedex.neurosdk.parameters.types.AccelerometerSensitivity
import com.britedex.neurosdk.parameters.types.ExternalSwitchInput
import com.britedex.neurosdk.parameters.types.Gain
import com.britedex.neurosdk.parameters.types.GyroscopeSensitivity
import com.britedex.neurosdk.parameters.types.MotionAssistantLimb
import com.britedex.neurosdk.parameters.types.MotionAssistantParams
import com.britedex.neurosdk.parameters.types.SamplingFrequency
import com.britedex.neurosdk.parameters.types.StimulationParams
import com.britedex.widget.R
import com.britedex.widget.service.channel.SpectrumPowerChannel
import com.britedex.widget.service.models.ChannelCustomType
import com.britedex.widget.service.models.ChannelWrap
import com.britedex.widget.service.models.DevElState
import com.britedex.widget.service.models.DevErrorType
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.models.IChannel
import com.britedex.widget.service.models.IChannelData
import com.britedex.widget.service.models.IChannelDesc
import com.britedex.widget.service.models.IChannelProperty
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.service.models.IDeviceConfigure
import com.britedex.widget.service.models.IDeviceParam

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * adr is passed to getDevices on every device lookup; a null or empty adr keeps getDevCallback
 * from creating its callback.
 */
abstract class DevConf(val adr: String?) {

    private val TAG = "DevConf"
    /**
     * Created lazily by getDevCallback and reused on later calls.
     */
    private var devCallbacks: IDevCallback? = null
    /**
     * Set only by start after every setup step succeeds and cleared by stop; the reconnect handler
     * reads it to decide whether to restart streams.
     */
    private val started: AtomicBoolean = AtomicBoolean(false)
    /**
     * True once deviceConfigParam has written all parameters, so repeated calls can skip the
     * device; it is cleared by a new devConf, a disconnect or a failed write.
     */
    private val devParamConfigure: AtomicBoolean = AtomicBoolean(false)

    /**
     * A CopyOnWriteArrayList, so each dispatch loop iterates a snapshot, and listeners may be
     * added or removed while callbacks run.
     */
    val devUserCallbacks: MutableList<IDevCallback> = CopyOnWriteArrayList<IDevCallback>()
    /**
     * Cache of created channel wraps, keyed first by channel type and then by custom type.
     * Physical channels are stored under ChannelCustomType.NULL and derived ones under
     * ChannelType.Custom.
     */
    private val channels = ConcurrentHashMap<ChannelType, MutableMap<ChannelCustomType, MutableList<ChannelWrap>>>()

    // configurations than need to be set
    var devConf: IDeviceConfigure? = null
        set(value) {
            field = value
            // Clearing the flag makes the next deviceConfigParam write the new configuration's
            // parameters instead of returning the earlier success.
            devParamConfigure.lazySet(false)
        }

    /**
     * Null when no configuration is set, which deviceConfigParam treats like an empty list.
     */
    val params: List<IDeviceParam>?
        get() = devConf?.deviceParams

    fun getChannels(): List<IChannel>? = devConf?.channels

    private fun invokeDevError(
            dev: DevWrap?,
            @StringRes
            msgId: Int?,
            ex: Exception?,
            type: DevErrorType) {
        // Unlike the state and power dispatchers, this does not catch exceptions thrown by a
        // callback; they reach the caller.
        Log.e(TAG, "Dev error: $type", ex)
        for (callback in devUserCallbacks) {
            callback.error(dev, msgId, ex, type)
        }
    }

    private fun invokeDevStateChange(dev: DevWrap, connected: Boolean) {
        // If a callback throws, the loop stops and the exception is reported through
        // invokeDevError as UNSPECIFIED, so later callbacks miss this state change.
        try {
            for (callback in devUserCallbacks) {
                callback.state(dev, connected)
            }
        } catch (ex: Exception) {
            invokeDevError(dev, null, ex, DevErrorType.UNSPECIFIED)
        }
    }

    private fun invokePowerValueChange(dev: DevWrap, level: Int) {
        // Same pattern as invokeDevStateChange: a throwing callback ends dispatch of this level
        // and is reported as an UNSPECIFIED error.
        try {
            for (callback in devUserCallbacks) {
                callback.powerValue(dev, level)
            }
        } catch (ex: Exception) {
            invokeDevError(dev, null, ex, DevErrorType.UNSPECIFIED)
        }
    }

    fun isStarted(): Boolean = started.get()

    /**
     * Returns the device wrapper for the address, or null when none is available; every caller
     * then gives up and returns false or null.
     */
    protected abstract fun getDevices(adr: String?): DevWrap?

    private fun getPhysicalChannelTypes(): List<ChannelType> {
        // Collects the physical types of all configured channels without duplicates, in first-seen
        // order; an absent configuration gives an empty list.
        return getChannels()?.let { channels ->
            val types = ArrayList<ChannelType>()
            for (ch in channels) {
                val tps = ch.physicalTypes
                if (tps != null && tps.isNotEmpty()) {
                    for (t in tps) {
                        if (!types.contains(t))
                            types.add(t)
                    }
                }
            }
            types
        }.orEmpty()
    }

    /**
     * Starts streaming for each Signal, MEMS or Orientation type among the physical types, or
     * Signal alone when none of those appear.
     */
    private fun startPhysicalChannel(): Boolean {
        return getDevices(adr)?.run {
            val types = getPhysicalChannelTypes()
            var isStarted = true
            if (types.isNotEmpty()) {
                var changeSrc = false
                for (type in types) {
                    when (type) {
                        ChannelType.Signal,
                        ChannelType.MEMS,
                        ChannelType.Orientation -> {
                            // start is called before the &&, so every type is started even after
                            // an earlier failure; the result is true only if all of them succeed.
                            isStarted = start(type) && isStarted
                            changeSrc = true
                        }
                        else -> {
                        }
                    }
                }
                // Example: types [ElectrodesState] match no case, so only Signal is started, and
                // its result becomes the overall result.
                if (!changeSrc) isStarted = start(ChannelType.Signal)

            } else
                isStarted = start(ChannelType.Signal)

            // The elvis below gives false when getDevices returns no device.
            isStarted
        } ?: false
    }

    private fun stopPhysicalChannel(): Boolean {
        // Signal is stopped, and so is each MEMS or Orientation type that startPhysicalChannel
        // started.
        return getDevices(adr)?.run {
            var isStopped = stop(ChannelType.Signal)
            for (type in getPhysicalChannelTypes()) {
                if (type == ChannelType.MEMS || type == ChannelType.Orientation) isStopped = stop(type) && isStopped
            }
            isStopped
        } ?: false
    }

    fun start(): Boolean {
        // The && chain runs the steps in order and stops at the first failure: parameters, then
        // channel creation, then physical start. Because deviceConfigChannel fails on an empty
        // channel list, a configuration with no channels never starts. When already started, the
        // else branch returns true without repeating setup; otherwise a failure returns false.
        if (!isStarted() && deviceConfigParam() && deviceConfigChannel() && startPhysicalChannel()) {
            started.lazySet(true)
            return true
        } else return isStarted()
    }

    fun stop(): Boolean {
        // The flag is cleared first, so the reconnect handler no longer restarts streams; the
        // return value reflects only the stop calls.
        started.lazySet(false)
        return stopPhysicalChannel()
    }

    fun getDevCallback(): IDevCallback {
        // The callback is created only for a non-empty address; otherwise devCallbacks stays null
        // and the !! assertion below throws.
        if (!adr.isNullOrEmpty() && devCallbacks == null) {
            devCallbacks = object : IDevCallback {
                override fun error(dev: DevWrap?, msgId: Int?, ex: Exception?, type: DevErrorType) {
                    invokeDevError(dev, msgId, ex, type)
                }

                override fun state(dev: DevWrap, connected: Boolean) {
                    // A disconnect invalidates the applied parameters, so they are written again
                    // after the next connect.
                    if (!connected) devParamConfigure.lazySet(false)
                    // On connect, parameters are re-applied. Channel setup and physical start
                    // follow only if start had succeeded earlier, which restores the streams after
                    // a reconnect.
                    if (connected && params != null) deviceConfigParam()
                    if (connected && isStarted() && getChannels() != null && deviceConfigChannel())
                        startPhysicalChannel()
                    // User callbacks are told of the state change only after the device has been
                    // reconfigured.
                    invokeDevStateChange(dev, connected)
                }

                override fun powerValue(dev: DevWrap, level: Int) {
                    invokePowerValueChange(dev, level)
                }

                override fun electrodeState(dev: DevWrap, state: DevElState) {
                }
            }
        }
        return devCallbacks!!
    }

    /**
     * Returns the first value in the map's iteration order, or null for an empty or absent map;
     * used for parameters that carry a single value.
     */
    private fun getParamValueFirst(param: IDeviceParam): String? {
        return param.propertyVal?.let {
            if (it.isNotEmpty()) it.values.first() else null
        }
    }

    /**
     * Writes each configured parameter to the device, converting its string value to the type its
     * parameter name expects, and records success in devParamConfigure.
     */
    private fun deviceConfigParam(): Boolean {
        // After one successful write, repeated calls skip the device until the flag is cleared.
        if (devParamConfigure.get()) return true

        val prms = params

        var dev: DevWrap? = null
        try {
            dev = getDevices(adr) ?: return false
            // no parameters
            if ((prms == null || prms.isEmpty()) && dev.type == DeviceType.CALLIBRI)
                return false
            else if (prms == null || prms.isEmpty()) return true
            for (p in prms) {
                if (p.paramName == null)
                    continue

                // Parameters without values are skipped rather than reset.
                if (p.propertyVal.isNullOrEmpty())
                    continue

                var prmVal: Any? = null
                when (p.paramName) {
                    ParameterName.Gain -> {
                        val str = getParamValueFirst(p)
                        // Enum values are matched by exact constant name; an unknown name makes
                        // valueOf throw, which the catch below reports as PARAM_SET.
                        prmVal = if (!TextUtils.isEmpty(str) && str != null) Gain.valueOf(str) else null
                    }
                    ParameterName.Offset -> {
                        val str = getParamValueFirst(p)
                        // Example: "12" becomes the byte 12, while "300" is outside the byte
                        // range, so toByte throws NumberFormatException and the whole call fails.
                        prmVal = if (!TextUtils.isEmpty(str)) str?.toByte() else null
                    }
                    ParameterName.ExternalSwitchState -> {
                        val str = getParamValueFirst(p)
                        prmVal = if (!TextUtils.isEmpty(str) && str != null)
                            ExternalSwitchInput.valueOf(str) else null
                    }
                    ParameterName.SamplingFrequency -> {
                        val str = getParamValueFirst(p)
                        prmVal = if (!TextUtils.isEmpty(str) && str != null)
                            SamplingFrequency.valueOf(str) else null
                    }
                    ParameterName.ADCInputState -> {
                        val str = getParamValueFirst(p)
                        prmVal = if (!TextUtils.isEmpty(str) && str != null)
                            ADCInput.valueOf(str) else null
                    }
                    ParameterName.AccelerometerSens -> {
                        val str = getParamValueFirst(p)
                        prmVal = if (!TextUtils.isEmpty(str) && str != null)
                            AccelerometerSensitivity.valueOf(str) else null
                    }
                    ParameterName.GyroscopeSens -> {
                        val str = getParamValueFirst(p)
                        prmVal = if (!TextUtils.isEmpty(str) && str != null)
                            GyroscopeSensitivity.valueOf(str) else null
                    }
                    ParameterName.MotionAssistantParamPack -> {
                        // Unlike the single-value parameters, every key-value pair of the map is
                        // read into one parameter object.
                        val props = p.propertyVal
                        if (props != null && props.isNotEmpty()) {
                            // Starts from fixed defaults; only keys present in the map replace
                            // them.
                            val mp = MotionAssistantParams(0, 360, MotionAssistantLimb.LeftArm, 1)
                            for (prop in props) {
                                if (TextUtils.isEmpty(prop.key)
                                        || TextUtils.isEmpty(prop.value)) continue

                                // Keys are compared in lower case, so "GyroStopAngle" and
                                // "gyrostopangle" both set gyroStopAngle. Unknown keys are
                                // ignored, and a non-numeric value throws.
                                when (prop.key.lowercase()) {
                                    "gyrostopangle" -> mp.gyroStopAngle = prop.value.toInt()
                                    "minpause" -> mp.minPause = prop.value.toInt()
                                    "gyrostartangle" -> mp.gyroStartAngle = prop.value.toInt()
                                    "limb" -> mp.limb = MotionAssistantLimb.valueOf(prop.value)
                                }
                            }
                            prmVal = mp
                        }
                    }
                    ParameterName.StimulatorParamPack -> {
                        // Created before the map is checked, so this parameter always has a value
                        // to write, at least the defaults.
                        val mp = StimulationParams(10, 200, 1, 1)

                        val props = p.propertyVal
                        if (props != null && props.isNotEmpty()) {
                            for (prop in props) {
                                if (TextUtils.isEmpty(prop.key)
                                        || TextUtils.isEmpty(prop.value)) continue

                                // Same case-insensitive key matching as the motion assistant pack.
                                when (prop.key.lowercase()) {
                                    "pulsewidth" -> mp.pulseWidth = prop.value.toInt()
                                    "frequency" -> mp.frequency = prop.value.toInt()
                                    "amplitude" -> mp.amplitude = prop.value.toInt()
                                    "stimulusduration" -> mp.stimulusDuration = prop.value.toInt()
                                }
                            }
                        }
                        prmVal = mp
                    }
                    ParameterName.HardwareFilterState -> {
                        val str = getParamValueFirst(p)
                        // Example: "True" and "1" give true, while "0" or "no" give false.
                        prmVal = if (!TextUtils.isEmpty(str))
                            (str!!.lowercase() == "true" || str == "1") else null
                    }
                    else -> {
                    }
                }

                // Parameters whose value stays null, including names that fall to the else branch,
                // are not written.
                if (prmVal != null) {
                    val prm = dev.readParam<Any>(p.paramName)
                    // The device is written only when its current value differs, so parameters
                    // already set are left alone.
                    if (prm == null || prm != prmVal) {
                        dev.setParam(p.paramName, prmVal)
                    }
                }
            }
        } catch (ex: Exception) {
            // Any failure stops processing of the remaining parameters and leaves earlier writes
            // in place. The flag stays cleared, so the next call retries all of them.
            invokeDevError(dev, R.string.msg_error_dev_param_set, ex, DevErrorType.PARAM_SET)
            devParamConfigure.lazySet(false)
            return false
        }
        devParamConfigure.lazySet(true)
        return true
    }

    /**
     * Looks up a cached wrap in the given nested map by type, custom type and id, returning the
     * first wrap whose id or alias equals idOrAlias.
     */
    private fun findChannelWrap(
            channels: MutableMap<ChannelType, MutableMap<ChannelCustomType, MutableList<ChannelWrap>>>?,
            type: ChannelType?,
            customType: ChannelCustomType?,
            idOrAlias: String?): ChannelWrap? {

        // A null map means no root channels were built, so every lookup in it fails.
        if (channels == null || type == null || customType == null) return null

        return channels[type]?.let { map -> if (map.isNullOrEmpty()) null else map[customType] }?.run {
            for (chWrap in this) {
                // A null idOrAlias matches a wrap whose id or alias is null; this is how the root
                // Signal and RPeak channels are found below.
                if (chWrap.id == idOrAlias || chWrap.alias == idOrAlias)
                    return chWrap
            }
            return null
        }
    }

    /**
     * Sets a channel field by reflection, using the property's value slot that matches the field's
     * type. Returns false only when the channel's own class does not declare the field, which lets
     * fillProperty try a setter instead.
     */
    private fun setField(channel: BaseChannel<*>, property: IChannelProperty): Boolean {
        val channelFields = channel.javaClass
        val field: Field
        try {
            // getDeclaredField does not search superclasses.
            field = channelFields.getDeclaredField(property.field)
        } catch (ex: NoSuchFieldException) {
            Log.w(TAG, "field: [${property.field}] Not founded", ex)
            return false
        }

        // The previous accessibility is restored in the finally block.
        val accessible = field.isAccessible
        try {
            field.isAccessible = true
            val type = field.type
            // When the slot for this type is null, or the field has another type, nothing is
            // written but true is still returned.
            if (type == Double::class.java
                    || type == Double::class.javaPrimitiveType) {
                if (property.valD != null)
                    field.setDouble(channel, property.valD!!)
            } else if (type == Float::class.java
                    || type == Float::class.javaPrimitiveType) {
                if (property.valF != null)
                    field.setFloat(channel, property.valF!!)
            } else if (type == Long::class.java
                    || type == Long::class.javaPrimitiveType) {
                if (property.valL != null)
                    field.setLong(channel, property.valL!!)
            } else if (type == Int::class.java
                    || type == Int::class.javaPrimitiveType) {
                if (property.valI != null)
                    field.setInt(channel, property.valI!!)
            }
        } finally {
            field.isAccessible = accessible
        }

        return true
    }

    /**
     * Fallback for fillProperty: finds a public method named set plus the field name, or the field
     * name itself, and calls it with the property's value for the parameter's type.
     */
    private fun setFieldMethod(channel: BaseChannel<*>, property: IChannelProperty): Boolean {
        val channelFields = channel.javaClass
        var methods = channelFields.methods
        if (methods.isNullOrEmpty())
            methods = channelFields.declaredMethods

        if (methods.isNullOrEmpty())
            return false

        val name = "set${property.field}"
        var method: Method? = null
        for (m in methods) {
            // Matching is case-insensitive and the first match wins; for example, field
            // "overlapCoeff" matches setOverlapCoeff or setoverlapcoeff.
            if (m.name.equals(name, true) || m.name.equals(property.field, true)) {
                method = m
                break
            }
        }

        if (method == null) return false

        val paramTypes = method.parameterTypes
        // Only single-argument methods are used; as with setField, a null value or an unsupported
        // type still returns true.
        if (paramTypes.size == 1) {
            val type = paramTypes[0]
            if (type == Double::class.java
                    || type == Double::class.javaPrimitiveType) {
                if (property.valD != null)
                    method.invoke(channel, property.valD)
            } else if (type == Float::class.java
                    || type == Float::class.javaPrimitiveType) {
                if (property.valF != null)
                    method.invoke(channel, property.valF)
            } else if (type == Long::class.java
                    || type == Long::class.javaPrimitiveType) {
                if (property.valL != null)
                    method.invoke(channel, property.valL)
            } else if (type == Int::class.java
                    || type == Int::class.javaPrimitiveType) {
                if (property.valI != null)
                    method.invoke(channel, property.valI)
            }
            return true
        }

        return false
    }

    /**
     * Applies every named property of the descriptor to the channel, trying a field first and a
     * setter second. Access and invocation failures are logged, and the remaining properties are
     * still applied.
     */
    private fun fillProperty(channel: BaseChannel<*>, desc: IChannelDesc?) {
        desc?.properties?.run {
            if (isNotEmpty()) {
                for (prop in this) {
                    if (prop == null || TextUtils.isEmpty(prop.field))
                        continue

                    try {
                        if (!setField(channel, prop))
                            setFieldMethod(channel, prop)
                    } catch (ex: IllegalAccessException) {
                        Log.w(TAG, "field: [${prop.field}] Not set", ex)
                    } catch (ex: InvocationTargetException) {
                        Log.w(TAG, "field: [${prop.field}] Not set", ex)
                    }
                }
            }
        }
    }

    /**
     * Finds a property by exact, case-sensitive field name; used to read optional numeric settings
     * of EEG index channels.
     */
    private fun findProperty(desc: IChannelDesc?, field: String?): IChannelProperty? {
        desc?.properties?.run {
            if (!TextUtils.isEmpty(field)) {
                for (prop in this) {
                    if (prop == null)
                        continue
                    if (prop.field == field)
                        return prop
                }
            }
        }
        return null
    }

    /**
     * Artifact and plain variants map to the same EEG index; non-index types give null.
     */
    private fun getEegIndex(customType: ChannelCustomType?): EegIndex? {
        return if (customType == null) null
        else when (customType) {
            ChannelCustomType.EegIndexChannelAlpha,
            ChannelCustomType.EegIndexChannelAlphaArtifact -> EegIndex.Alpha
            ChannelCustomType.EegIndexChannelBeta,
            ChannelCustomType.EegIndexChannelBetaArtifact -> EegIndex.Beta
            ChannelCustomType.EegIndexChannelDelta,
            ChannelCustomType.EegIndexChannelDeltaArtifact -> EegIndex.Delta
            ChannelCustomType.EegIndexChannelTheta,
            ChannelCustomType.EegIndexChannelThetaArtifact -> EegIndex.Theta
            else -> null
        }
    }

    /**
     * True only for the four artifact index variants, which get an EegArtifactChannel as an extra
     * input.
     */
    private fun isUseArtifact(customType: ChannelCustomType?): Boolean {
        return when (customType) {
            ChannelCustomType.EegIndexChannelAlphaArtifact,
            ChannelCustomType.EegIndexChannelBetaArtifact,
            ChannelCustomType.EegIndexChannelDeltaArtifact,
            ChannelCustomType.EegIndexChannelThetaArtifact -> true
            else -> false
        }
    }

    private fun getChannelFromCache(type: ChannelType?, customType: ChannelCustomType?, id: String?): ChannelWrap? {
        return findChannelWrap(channels, type, customType, id)
    }

    /**
     * Returns a physical channel, creating it from the device on a cache miss and caching it under
     * ChannelCustomType.NULL. Returns null if the device is absent, does not support the type or
     * returns no channel.
     */
    fun getChannel(type: ChannelType?, id: String?): ChannelWrap? {
        // try get channel from cache
        var wrap = getChannelFromCache(type, ChannelCustomType.NULL, id)
        if (wrap == null && type != null) {
            getDevices(adr)?.also { dev ->
                if (dev.isSupportedChannel(type)) {

                    val ch = dev.getDevChannel<BaseChannel<*>>(type, id)
                    if (ch != null) {
                        // No alias is passed here, so lookups match this wrap by its id.
                        wrap = ChannelWrap(dev.address, ch, type, ChannelCustomType.NULL, id)

                        var mapByType = channels[type]
                        if (mapByType == null) {
                            mapByType = HashMap()
                            channels[type] = mapByType
                        }
                        var lst = mapByType[ChannelCustomType.NULL]
                        if (lst == null) {
                            lst = ArrayList()
                            mapByType[ChannelCustomType.NULL] = lst
                        }
                        // A wrap is added only on a cache miss, so repeated requests for the same
                        // id reuse one channel.
                        lst.add(wrap)
                    }
                }
            }
        }
        return wrap
    }

    /**
     * Only reads the cache. Custom channels are created by the private getChannel from a
     * descriptor, so this returns null until deviceConfigChannel has built them.
     */
    fun getChannel(customType: ChannelCustomType?, id: String?): ChannelWrap? {
        return getChannelFromCache(ChannelType.Custom, customType, id)
    }

    /**
     * Resolves one channel descriptor to a wrap: physical types go through the public getChannel,
     * and custom types are built from their root descriptors. ChannelType.Custom with customType
     * NULL yields null.
     */
    private fun getChannel(dev: DevWrap, channelMap: IChannelDesc?): ChannelWrap? {
        val desc = channelMap ?: return null

        // A descriptor without a type is treated as custom.
        val type = desc.type ?: ChannelType.Custom
        val customType = desc.customType ?: ChannelCustomType.NULL

        var ch: ChannelWrap?

        if (type != ChannelType.Custom) {
            ch = getChannel(type, desc.channelId)
            if (ch != null)
                // Physical channels get the descriptor's properties on every resolution, even when
                // the channel comes from the cache.
                fillProperty(ch.channel, desc)

        } else if (customType != ChannelCustomType.NULL) {
            // try build custom channel
            ch = getChannel(customType, desc.channelId)
            // A cached custom channel is returned as is, without building roots or re-applying
            // properties.
            if (ch == null) {
                var chInternal: BaseChannel<*>? = null
                // Recursion: each root descriptor is resolved, and so created and cached, before
                // the channel that consumes it.
                val root = buildRoot(dev, desc.root)
                // try find
                when (customType) {
                    ChannelCustomType.EegChannelArtifact -> {
                        // All four of O1, O2, T3 and T4 must be present; otherwise no artifact
                        // channel is created and the descriptor fails.
                        val o1 = findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "O1")
                        val o2 = findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "O2")
                        val t3 = findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "T3")
                        val t4 = findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "T4")

                        if (o1 != null && o2 != null && t3 != null && t4 != null)
                            // The constructor takes the temporal channels first, then the
                            // occipital ones.
                            chInternal = EegArtifactChannel(
                                    t3.channel as EegChannel,
                                    t4.channel as EegChannel,
                                    o1.channel as EegChannel,
                                    o2.channel as EegChannel)
                    }
                    ChannelCustomType.EegChannel -> {
                        chInternal = dev.getChannelInfo(
                                desc.channelId, ChannelType.Signal).run {
                            EegChannel(dev.device, this)
                        }
                    }
                    ChannelCustomType.EegIndexChannelAlpha,
                    ChannelCustomType.EegIndexChannelAlphaArtifact,
                    ChannelCustomType.EegIndexChannelBeta,
                    ChannelCustomType.EegIndexChannelBetaArtifact,
                    ChannelCustomType.EegIndexChannelDelta,
                    ChannelCustomType.EegIndexChannelDeltaArtifact,
                    ChannelCustomType.EegIndexChannelTheta,
                    ChannelCustomType.EegIndexChannelThetaArtifact -> {
                        // Not null here, because this case lists exactly the types that
                        // getEegIndex maps.
                        val idx = getEegIndex(customType)
                        // Uses whichever of the four electrodes exist in the root, in the order
                        // O1, O2, T3, T4; for example, a root with only O1 and T3 gives a
                        // two-channel index.
                        val eegChs = ArrayList<EegChannel>()
                        // 10-20 mode
                        findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "O1").run {
                            if (this != null)
                                eegChs.add(channel as EegChannel)
                        }
                        findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "O2").run {
                            if (this != null)
                                eegChs.add(channel as EegChannel)
                        }
                        findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "T3").run {
                            if (this != null)
                                eegChs.add(channel as EegChannel)
                        }
                        findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.EegChannel, "T4").run {
                            if (this != null)
                                eegChs.add(channel as EegChannel)
                        }

                        if (idx != null && eegChs.isNotEmpty()) {
                            val floatChs = eegChs.toTypedArray()
                            // Read from the descriptor's valD properties, with 8.0 and 0.9 used
                            // when a property is absent.
                            val windowDurationSeconds: Double =
                                    findProperty(desc, "windowDurationSeconds")
                                            ?.valD ?: 8.0
                            val overlapCoeff: Double = findProperty(desc, "overlapCoeff")
                                    ?.valD ?: 0.9
                            var artWrap: ChannelWrap? = null
                            // Builds a descriptor tree for the artifact channel over the four EEG
                            // channels and resolves it recursively. Its id is null, so the first
                            // artifact index creates and caches it, and later artifact indexes
                            // find and reuse the cached one.
                            if (isUseArtifact(customType)) {
                                // search root Custom EegArtifactChannel
                                val rtMap = ArrayList<IChannelDesc>()
                                rtMap.add(ChannelDescSimple("O1",
                                        ChannelType.Custom, ChannelCustomType.EegChannel, null))
                                rtMap.add(ChannelDescSimple("O2",
                                        ChannelType.Custom, ChannelCustomType.EegChannel, null))
                                rtMap.add(ChannelDescSimple("T3",
                                        ChannelType.Custom, ChannelCustomType.EegChannel, null))
                                rtMap.add(ChannelDescSimple("T4",
                                        ChannelType.Custom, ChannelCustomType.EegChannel, null))
                                val artChMap = ChannelDescSimple(null,
                                        ChannelType.Custom, ChannelCustomType.EegChannelArtifact, rtMap)
                                artWrap = getChannel(dev, artChMap)
                            }
                            // Falls back to an index channel without artifact input when the
                            // artifact channel cannot be built.
                            chInternal = if (artWrap != null)
                                EegIndexChannel(idx, floatChs,
                                        artWrap.channel as EegArtifactChannel,
                                        windowDurationSeconds, overlapCoeff)
                            else
                                EegIndexChannel(idx, floatChs,
                                        windowDurationSeconds, overlapCoeff)
                        }
                    }
                    ChannelCustomType.EmgChannel -> {
                        // Takes a root Signal wrap whose id or alias is null and wraps it in a
                        // spectrum power channel.
                        findChannelWrap(root,
                                ChannelType.Signal, ChannelCustomType.NULL, null).run {
                            if (this != null)
                                chInternal = SpectrumPowerChannel(this.channel as BaseChannel<Double>)
                        }
                    }
                    ChannelCustomType.EcgChannel -> {
                        // Uses the signal channel info for the descriptor's id when available,
                        // otherwise the constructor that takes only the device.
                        chInternal = dev.getChannelInfo(desc.channelId, ChannelType.Signal).run {
                            if (this != null)
                                EcgChannel(dev.device, this)
                            else
                                EcgChannel(dev.device)
                        }
                    }
                    ChannelCustomType.RPeakChannel -> {
                        // A Signal root is required; an ElectrodesState root is optional.
                        val signal = findChannelWrap(root,
                                ChannelType.Signal, ChannelCustomType.NULL, null)

                        val electrode = findChannelWrap(root,
                                ChannelType.ElectrodesState, ChannelCustomType.NULL, null)
                        if (signal != null) {
                            chInternal = if (electrode != null)
                                RPeakChannel(signal.channel as SignalChannel,
                                        electrode.channel as ElectrodesStateChannel)
                            else
                                RPeakChannel(signal.channel as SignalChannel)
                        }
                    }
                    ChannelCustomType.HRChannel -> {
                        // Heart rate and stress index both derive from an RPeakChannel in their
                        // root, which must itself come from a custom descriptor.
                        findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.RPeakChannel, null).run {
                            if (this != null)
                                chInternal = HeartRateChannel(this.channel as RPeakChannel)
                        }
                    }
                    ChannelCustomType.EcgSIChannel -> {
                        findChannelWrap(root,
                                ChannelType.Custom, ChannelCustomType.RPeakChannel, null).run {
                            if (this != null)
                                chInternal = StressIndexChannel(this.channel as RPeakChannel)
                        }
                    }
                    else -> {
                    }
                }
                // When nothing was built, ch stays null and the descriptor fails.
                if (chInternal != null)
                    // Unlike physical wraps, this wrap carries the descriptor's alias, so
                    // findChannelWrap can match it by either id or alias.
                    ch = ChannelWrap(dev.address, chInternal, type, customType, desc.channelId, desc.alias)

                if (ch != null) {
                    // Built custom channels are cached under ChannelType.Custom and their custom
                    // type, the same keys that getChannel(customType, id) searches.
                    fillProperty(ch.channel, desc)

                    var mapByType = channels[type]
                    if (mapByType == null) {
                        mapByType = HashMap()
                        channels[type] = mapByType
                    }
                    var lst = mapByType[customType]
                    if (lst == null) {
                        lst = ArrayList()
                        mapByType[customType] = lst
                    }
                    lst.add(ch)
                }
            }
        } else ch = null

        return ch
    }

    /**
     * Resolves each root descriptor and groups the resulting wraps by wrap type and descriptor
     * custom type, the same layout as the channels cache. Returns null when nothing resolves.
     */
    private fun buildRoot(
            dev: DevWrap,
            rootLst: List<IChannelDesc>?):
            MutableMap<ChannelType, MutableMap<ChannelCustomType, MutableList<ChannelWrap>>>? {

        var root: MutableMap<ChannelType, MutableMap<ChannelCustomType, MutableList<ChannelWrap>>>? = null

        rootLst?.let { lst ->
            for (desc in lst) {

                // Descriptors that fail to resolve are skipped, so a missing dependency only shows
                // up when the consuming channel looks for it.
                getChannel(dev, desc)?.also { ch ->
                    val customType = desc.customType ?: ChannelCustomType.NULL

                    if (root == null)
                        root = HashMap()

                    var mapByType = root[ch.type]
                    if (mapByType == null) {
                        mapByType = HashMap()
                        root[ch.type] = mapByType
                    }
                    var lst = mapByType[customType]
                    if (lst == null) {
                        lst = ArrayList()
                        mapByType[customType] = lst
                    }
                    lst.add(ch)
                }
            }
        }

        return root
    }

    /**
     * Resolves the first descriptor of each configured channel into a cached channel and clears
     * its data. Fails when there is no device, no channel, or any channel that cannot be resolved.
     */
    private fun deviceConfigChannel(): Boolean {
        val channels = getChannels()
        var dev: DevWrap? = null
        try {
            dev = getDevices(adr)
            if (dev != null && channels != null && channels.isNotEmpty()) {
                for (ch in channels) {
                    val rootList = ch.desc
                    // Only the first descriptor of each list is used; an empty list gives a null
                    // descriptor, which fails to resolve.
                    val rootDesc = if (rootList.isNullOrEmpty())
                        null else rootList[0]

                    val channel = getChannel(dev, rootDesc)
                    if (channel != null) {
                        // Each configuration run clears the channel's data, whether the channel is
                        // new or came from the cache.
                        channel.clearData()
                        continue
                    } else {
                        // The first unresolved channel stops the loop; channels created before it
                        // stay cached.
                        invokeDevError(dev, R.string.msg_error_dev_channel_set, null, DevErrorType.CHANNEL_CREATE)
                        return false
                    }
                }
            } else return false
        } catch (ex: Exception) {
            invokeDevError(dev, R.string.msg_error_dev_channel_set, ex, DevErrorType.CHANNEL_CREATE)
            return false
        }
        return true
    }

    /**
     * May create the physical channel on demand; its data is not cleared before the listener is
     * added.
     */
    fun addChannelDataListener(type: ChannelType?, l: IChannelData<Any>?, id: String?): Boolean {
        if (l != null && type != null) {
            getChannel(type, id)?.run {
                addListener(l)
                return true
            }
        }
        return false
    }

    fun addChannelDataListener(customType: ChannelCustomType?, l: IChannelData<Any>?, id: String?): Boolean {
        if (l != null && customType != null) {
            getChannel(customType, id)?.run {
                // A custom channel is found only after deviceConfigChannel has built it; its data
                // is cleared before the listener is attached.
                clearData()
                addListener(l)
                return true
            }
        }
        return false
    }

    /**
     * Removes the listener from every cached wrap, physical and custom, since the same listener
     * may be attached to several channels.
     */
    fun removeChannelDataListener(l: IChannelData<Any>?) {
        if (l == null)
            return

        for (types in channels.values) {
            if (types.isNullOrEmpty()) continue

            for (lst in types.values) {
                if (lst.isNullOrEmpty()) continue

                for (ch in lst)
                    ch.removeListener(l)
            }
        }
    }

    /**
     * Minimal descriptor used to request the artifact channel tree; alias defaults to the id.
     */
    private inner class ChannelDescSimple(
            override var channelId: String?,
            override var type: ChannelType?,
            override var customType: ChannelCustomType?,
            override val root: List<IChannelDesc>?,
            override var alias: String? = channelId) : IChannelDesc {

        /**
         * Has no properties, so findProperty falls back to its defaults and fillProperty changes
         * nothing for these descriptors.
         */
        override val allChannelType: List<ChannelType>?
            get() = null

        override val properties: List<IChannelProperty>?
            get() = null
    }
}
