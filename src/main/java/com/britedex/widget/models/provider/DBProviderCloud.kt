/*
 * Singleton around the default Firestore instance, whose offline persistence is enabled and
 * logging disabled only if an application context exists at construction. Each getProviderFF call
 * first syncs Firestore's network state with current connectivity, then returns a collection named
 * after the given class.
 */
package com.britedex.widget.models.provider

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.britedex.widget.util.FormUtil

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

/**
 * Containeur de base de donnees.
 */
class DBProviderCloud {
    /**
     * Starts as true, so the first call while offline disables the network, and the first call
     * while online changes nothing.
     */
    private val onlineFF = AtomicBoolean(true)

    init {
        FormUtil.getApplicationContext()?.let {
            val settings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build()
            FirebaseFirestore.setLoggingEnabled(false)
            // Settings must be applied here, before any other use of the instance, because
            // Firestore refuses settings changes once it has been used.
            with(instDbFF) {
                firestoreSettings = settings
            }
        }
    }

    //SINGLETON
    private object Holder { val inst = DBProviderCloud() }
    companion object {
        private val i by lazy { Holder.inst }
        @JvmStatic fun i(): DBProviderCloud = i
    }

    private val instDbFF: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    private val instCheckOnlineFF: FirebaseFirestore
        get() {
            val dbFF = instDbFF
            val aWantOnlineFF = FormUtil.isOnline()
            // Example: the stored value is true and isOnline() gives false, so getAndSet returns
            // true, which differs. The network is disabled and false is stored. Later offline
            // calls skip the toggle.
            if (onlineFF.getAndSet(aWantOnlineFF) != aWantOnlineFF) {
                if (aWantOnlineFF) {
                    dbFF.enableNetwork()
                }
                else {
                    dbFF.disableNetwork()
                }
            }
            return dbFF
        }

    /**
     * A null class maps to the "root" collection.
     */
    fun getProviderFF(cls: Class<*>?): CollectionReference =
        instCheckOnlineFF.collection(cls?.simpleName ?: "root")
}
