/*
 * Hands out managers for device descriptions, device configuration and users, each built by a
 * factory held in an atomic reference that the setters can replace at any time. The two device
 * getters install a default factory when none is set; it wraps the local ObjectBox store and
 * yields null while that store is unavailable. The user getter has no default, so it returns null
 * until setDBFabUser has run.
 */
package com.britedex.widget.models.provider

import com.britedex.widget.models.configure.DeviceConfigureManager
import com.britedex.widget.models.configure.IDeviceConfigureManager
import com.britedex.widget.models.device.DeviceDescManager
import com.britedex.widget.models.device.IDeviceDescManager
import com.britedex.widget.models.user.IUser
import com.britedex.widget.models.user.IUserManager
import com.britedex.widget.models.user.IUserSearch

import io.objectbox.BoxStore

import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

/**
 * Containeur de base de donnees cloud et locale.
 */
@Suppress("MemberVisibilityCanBePrivate", "PropertyName")
object DBFab
{
    // Resolved again on every access. It is null while no application context exists to open the
    // store.
    val box: BoxStore? @JvmStatic get() = DBProviderLocal.getProvider()
    val cloud: DBProviderCloud? @JvmStatic get() = DBProviderCloud.i()

    private val aDevDescFab  = AtomicReference<IDBFab<IDeviceDescManager?>>()
    val deviceDescManager: IDeviceDescManager?
        @JvmStatic get() {
            // If two threads find the slot empty at once, each builds and stores an equivalent
            // default factory. Either one is fine.
            val fab = aDevDescFab.get() ?: object : IDBFab<IDeviceDescManager?> {
                override fun i(): IDeviceDescManager? =
                    box?.let { DeviceDescManager(it) }
            }.also { aDevDescFab.lazySet(it) }
            // The factory runs on every access, so the default one builds a new manager each time.
            return fab.i()
        }

    private val aDevConfFab  = AtomicReference<IDBFab<IDeviceConfigureManager?>>()
    val deviceConfigureManager: IDeviceConfigureManager?
        @JvmStatic get() {
            val fab = aDevConfFab.get() ?: object : IDBFab<IDeviceConfigureManager?> {
                override fun i(): IDeviceConfigureManager? =
                    box?.let { DeviceConfigureManager(it) }
            }.also { aDevConfFab.lazySet(it) }
            return fab.i()
        }

    // The cast below checks only for IUserManager, because type arguments are erased. It therefore
    // yields null only when no factory is set or the factory returns null.
    private val aUserFab = AtomicReference<IDBFab<IUserManager<*,*>?>>()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <CL_USER : IUser,
                    CL_SEARCH : IUserSearch> getUserManager(): IUserManager<CL_USER, CL_SEARCH>? =
            (aUserFab.get()?.i()) as? IUserManager<CL_USER, CL_SEARCH>

    /**
     *  Fabrique specifique DBFab provider.
     */
    interface IDBFab<T> {
        // Called on every getter access, so any caching is up to the implementation.
        fun i(): T
    }

    /**
     *  Set fabric pour le container deviceDescManager
     */
    fun setDBFabDevDesc(fab: IDBFab<IDeviceDescManager?>) { aDevDescFab.lazySet(fab) }

    /**
     *  Set fabric pour le container deviceConfigureManager
     */
    fun setDBFabDevConf(fab: IDBFab<IDeviceConfigureManager?>) { aDevConfFab.lazySet(fab) }

    /**
     *  Set fabric pour le container userManager
     */
    fun setDBFabUser(fab: IDBFab<IUserManager<*,*>?>) { aUserFab.lazySet(fab) }
}
