/*
 * Rebuilds a DevConfigure from JSON as new objects so that ObjectBox relations are set up on
 * entities the deserializer creates itself. deserialize first parses the JSON with a private Gson
 * that has only the Exclude strategy and not this deserializer, so it does not call itself. It
 * then copies the id and walks the channels and device params. Channels go through buildChannel,
 * which recurses through buildChannelDesc into the root tree of descriptions and their properties,
 * and params go through buildParam. Both boxes come from DBFab.box once, at construction; if that
 * was null then, they stay null and every attach is skipped.
 */
package com.britedex.widget.models.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.britedex.widget.models.configure.DevChannel
import com.britedex.widget.models.configure.DevChannelDesc
import com.britedex.widget.models.configure.DevChannelProperty
import com.britedex.widget.models.configure.DevConfigure
import com.britedex.widget.models.configure.DevParam
import com.britedex.widget.models.provider.DBFab
import io.objectbox.Box
import java.lang.reflect.Type

/**
 * Description: загрузчик конфигурации, создающий связи для DeviceConfigure на уровне ObjectBox
 */
class DeviceConfigureDeserializer : JsonDeserializer<DevConfigure> {
    /**
     * Looked up once in the constructor and null when DBFab.box was null at that moment, so every
     * use goes through a safe call.
     */
    private val box: Box<DevConfigure>?
    private val boxChannel: Box<DevChannel>?
    private var gson: Gson

    constructor() : super() {
        box = DBFab.box?.boxFor(DevConfigure::class.java)
        boxChannel = DBFab.box?.boxFor(DevChannel::class.java)
        val builder = GsonBuilder()
        builder.setExclusionStrategies(AnnotationExclusionStrategy())
        gson = builder.create()
    }


    /**
     * Deep-copies a description: first its scalar fields, then each child in root recursively,
     * then each property into a new DevChannelProperty. A list is filled only when the new object
     * already has it and the source list is non-null and non-empty. Otherwise it stays as the
     * constructor left it.
     */
    private fun buildChannelDesc(src: DevChannelDesc): DevChannelDesc {
        val ret = DevChannelDesc()
        ret.id = src.id
        ret.channelId = src.channelId
        ret.alias = src.alias
        ret.customType = src.customType
        ret.type = src.type
        // build children
        if (ret.root != null
                && src.root != null
                && src.root.isNotEmpty()) {
            src.root.forEach { ch ->
                ret.root.add(buildChannelDesc(ch))
            }
        }
        // build properties
        if (ret.properties != null
                && src.properties != null
                && src.properties!!.isNotEmpty()) {
            src.properties!!.forEach { pr ->
                val newVal = DevChannelProperty()
                newVal.id = pr.id
                newVal.field = pr.field
                newVal.valD = pr.valD
                newVal.valF = pr.valF
                newVal.valL = pr.valL
                newVal.valI = pr.valI
                ret.properties?.add(newVal)
            }
        }
        return ret
    }

    private fun buildChannel(src: DevChannel): DevChannel {
        val ret = DevChannel()
        // Attached before desc is touched, the same order that deserialize uses for its own
        // entity.
        boxChannel?.attach(ret)
        ret.id = src.id
        ret.nameId = src.nameId
        ret.descId = src.descId
        if (ret.desc != null
                && src.desc != null
                && src.desc!!.isNotEmpty()) {
            src.desc!!.forEach { ch ->
                ret.desc?.add(buildChannelDesc(ch))
            }
        }
        return ret
    }

    private fun buildParam(src: DevParam): DevParam {
        val ret = DevParam()
        ret.id = src.id
        ret.paramClass = src.paramClass
        ret.paramName = src.paramName
        ret.paramType = src.paramType
        // A missing target map is created first, and putAll copies the entries while the values
        // stay shared with src.
        if (src.propertyVal != null) {
            if (ret.propertyVal == null) {
                ret.propertyVal = HashMap()
            }
            ret.propertyVal?.putAll(src.propertyVal!!)
        }
        return ret
    }

    override fun deserialize(json: JsonElement?,
                             typeOfT: Type?,
                             context: JsonDeserializationContext?): DevConfigure {
        val ret = DevConfigure()
        box?.attach(ret)
        // ret is attached to its box before any of its lists is used. tmp is attached too, before
        // its channels and deviceParams are read.
        val tmp: DevConfigure = gson.fromJson(json, typeOfT)
        box?.attach(tmp)
        ret.id = tmp.id
        // build channel list
        if (ret.channels != null && tmp.channels != null && tmp.channels.isNotEmpty()) {
            tmp.channels.forEach { chan ->
                ret.channels.add(buildChannel(chan))
            }
        }
        if (ret.deviceParams != null && tmp.deviceParams != null && tmp.deviceParams.isNotEmpty()) {
            tmp.deviceParams.forEach { param ->
                ret.deviceParams.add(buildParam(param))
            }
        }

        return ret
    }
}
