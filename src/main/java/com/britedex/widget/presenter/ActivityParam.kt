/*
 * Carries the settings for opening an activity and makes them Parcelable. These are an enum type,
 * a finish flag, a bundle, enter and exit animations, a clear-history flag and an intent. The
 * parcel constructor reads the fields in exactly the order writeToParcel writes them. Context and
 * forResult are never written, so after unparceling they hold their defaults of null and false.
 */
package com.britedex.widget.presenter

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.AnimRes

import java.io.Serializable

open class ActivityParam @JvmOverloads constructor(
        val type: Enum<*>?,
        var isFinish: Boolean = false,
        var bundle: Bundle? = null,
        @AnimRes var enterAnim: Int? = null,
        @AnimRes var exitAnim: Int? = null) : Parcelable {
    /**
     * isClearHistory is not a primary-constructor parameter, so it is set in the body after
     * delegation.
     */
    constructor(type: Enum<*>?, isFinish: Boolean, isClearHistory: Boolean) :
            this(type, isFinish, null, null, null) {
        this.isClearHistory = isClearHistory
    }

    constructor(type: Enum<*>?, isFinish: Boolean, isClearHistory: Boolean, @AnimRes enterAnim: Int?, @AnimRes exitAnim: Int?) :
            this(type, isFinish, null, enterAnim, exitAnim) {
        this.isClearHistory = isClearHistory
    }

    var context: ContextWrapper? = null
    var isClearHistory = false
    var intent: Intent? = null
    var forResult = false

    /**
     * Reads the same seven values in the same order that writeToParcel uses. Changing either side
     * alone shifts every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readSerializable() as Enum<*>?,
            parcel.readByte() != 0.toByte(),
            parcel.readBundle(Bundle::class.java.classLoader),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int) {
        isClearHistory = parcel.readByte() != 0.toByte()
        intent = parcel.readParcelable(Intent::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Every Kotlin enum is Serializable, so this cast holds for any non-null type.
        parcel.writeSerializable(type as Serializable?)
        parcel.writeByte(if (isFinish) 1 else 0)
        parcel.writeBundle(bundle)
        parcel.writeValue(enterAnim)
        parcel.writeValue(exitAnim)
        parcel.writeByte(if (isClearHistory) 1 else 0)
        parcel.writeParcelable(intent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android finds the static CREATOR field when it rebuilds
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<ActivityParam> {
        override fun createFromParcel(parcel: Parcel): ActivityParam {
            return ActivityParam(parcel)
        }

        override fun newArray(size: Int): Array<ActivityParam?> {
            return arrayOfNulls(size)
        }
    }

}
