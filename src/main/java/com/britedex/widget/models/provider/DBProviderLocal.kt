package com.britedex.widget.models.provider

import com.britedex.widget.models.MyObjectBox
import com.britedex.widget.util.FormUtil
import com.britedex.widget.util.SingletonHolder

import io.objectbox.BoxStore

import java.io.File

/**
 * Containeur de base de donnees.
 */
class DBProviderLocal(private val obProvider: BoxStore) {
    companion object: SingletonHolder<DBProviderLocal, BoxStore>(::DBProviderLocal) {
        fun init(obProvider: BoxStore) {
            initT(obProvider)
        }

        /**
         * Opens the store on first use if an application context exists. Otherwise it stays
         * uninitialized and null is returned. Synchronized, so threads asking at once open it once.
         */
        @Synchronized
        fun getProvider(): BoxStore? {
            if (!isInitT()) {
                val context = FormUtil.getApplicationContext()
                if (context != null) {
                    // For example, files directory "/x/files" gives "/x/files/objectbox/widget".
                    val filePath = "${context.filesDir.absolutePath}$PATH_WIDGET"
                    init(
                        obProvider = MyObjectBox.builder()
                            .directory(File(filePath))
                            .androidContext(context)
                            .build()
                    )
                }
            }
            return inst()?.obProvider
        }

        private const val PATH_WIDGET = "/objectbox/widget"
    }
}
