/*
 * Holds the launch parameters of the device search screen (device type, configuration id, whether
 * to open the app site, and a demo flag) and carries them through a Parcel. The Parcel constructor
 * reads these fields after the base class's fields, in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package com.britedex.widget.presenter.search

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.britedex.widget.presenter.ActivityParam
import com.britedex.widget.service.models.DeviceType

/**
 * параметры формы поиска устройств
 */
class ActivityParamDevSearch : ActivityParam {

    val deviceType: DeviceType
    val deviceConfigId: Long
    val openAppSite: Boolean
    /**
     * demoMode is never set by a constructor; callers assign it afterwards, and it is then
     * preserved through parceling.
     */
    var demoMode: Boolean = false

    constructor(formParent: Enum<*>?, deviceType: DeviceType, deviceConfigId: Long, openAppSite: Boolean) : super(formParent, false, false) {
        this.deviceType = deviceType
        this.deviceConfigId = deviceConfigId
        this.openAppSite = openAppSite
    }
    /**
     * Convenience form that opens the app site by default (openAppSite = true).
     */
    constructor(formParent: Enum<*>?, deviceType: DeviceType, deviceConfigId: Long) : this(formParent, deviceType, deviceConfigId, true) {}

    constructor(other: Parcel) : super(other) {
        val typeName = other.readString()
        // A null or empty name falls back to BRAINBIT. A non-empty name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        deviceType = if (typeName == null || TextUtils.isEmpty(typeName)) DeviceType.BRAINBIT else DeviceType.valueOf(typeName)
        deviceConfigId = other.readLong()
        // Booleans travel as one byte each: 1 for true, 0 for false.
        openAppSite = other.readByte() == 1.toByte()
        demoMode = other.readByte() == 1.toByte()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(deviceType.name)
        dest.writeLong(deviceConfigId)
        dest.writeByte((if (openAppSite) 1 else 0).toByte())
        dest.writeByte((if (demoMode) 1 else 0).toByte())
    }

    companion object CREATOR : Parcelable.Creator<ActivityParamDevSearch> {
        override fun createFromParcel(parcel: Parcel): ActivityParamDevSearch {
            return ActivityParamDevSearch(parcel)
        }

        override fun newArray(size: Int): Array<ActivityParamDevSearch?> {
            return arrayOfNulls(size)
        }
    }
}
