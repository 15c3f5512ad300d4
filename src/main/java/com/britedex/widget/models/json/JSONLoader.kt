/*
 * Loads device configurations from a raw JSON resource and stores them through
 * DBFab.deviceConfigureManager. A single instance, reached through i(), holds a Gson that skips
 * Exclude fields and sends every DevConfigure through DeviceConfigureDeserializer.
 */
package com.britedex.widget.models.json

import android.content.Context
import androidx.annotation.RawRes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.britedex.widget.exception.ExceptionBase
import com.britedex.widget.models.configure.DevConfigure
import com.britedex.widget.models.provider.DBFab
import com.britedex.widget.util.FormUtil
import java.io.InputStreamReader

class JSONLoader {

    companion object {
        private val instance: JSONLoader by lazy { Holder.inst }

        @JvmStatic
        fun i(): JSONLoader {
            return instance
        }
    }

    private val gson: Gson

    init {
        val builder = GsonBuilder()
        builder.setExclusionStrategies(AnnotationExclusionStrategy())
        builder.registerTypeAdapter(DevConfigure::class.java, DeviceConfigureDeserializer())
        gson = builder.create()
    }

    private fun <CL_DATA> loadFromJson(context: Context, @RawRes idRes: Int, clazz: Class<CL_DATA>): List<CL_DATA>? {
        try {
            val iStream = context.resources.openRawResource(idRes)
            val reader = InputStreamReader(iStream)
            // A zero-length array of clazz yields its array class, for example DevConfigure[] for
            // DevConfigure, so Gson reads the resource as a JSON array.
            val arr = java.lang.reflect.Array.newInstance(clazz, 0) as Array<CL_DATA>
            val listData: Array<CL_DATA>? = gson.fromJson(reader, arr.javaClass)
            // A null or empty array gives null, which saveDeviceConfigure treats as nothing to
            // save.
            if(listData == null || listData.isEmpty()) {
                return null
            }
            val ret = ArrayList<CL_DATA>()
            listData.forEach {
                ret.add(clazz.cast(it))
            }
            return ret
        } catch (e: Exception) {
            throw ExceptionBase("Error load data from JSON resource", e)
        }
    }

    /**
     * Returns true only when at least one item was loaded and handed to saveItems. Without an app
     * context nothing happens and false is returned. With clearOld, old items are deleted before
     * loading, so if loading throws they are already gone.
     */
    fun saveDeviceConfigure(@RawRes idRes: Int, clearOld: Boolean = true): Boolean {
        var ret = false
        FormUtil.i()?.appContext?.also {
            if (clearOld) {
                // заменяем
                DBFab.deviceConfigureManager?.getItems(null)?.let {
                    if (it.isNotEmpty()) {
                        DBFab.deviceConfigureManager?.deleteItems(it)
                    }
                }
            }
            loadFromJson(it, idRes, DevConfigure::class.java)?.let {
                if (it.isNotEmpty()) {
                    DBFab.deviceConfigureManager?.saveItems(it)
                    ret = true
                }
            }
        }
        return ret
    }

    private object Holder {
        val inst = JSONLoader()
    }
}
