/*
 * Wraps one SDK channel and pushes newly arrived samples to registered listeners. A length-change
 * subscription made at construction reads everything from the last delivered position up to the
 * current total. It converts that span to seconds by the sampling frequency and hands the batch to
 * each listener.
 */
package com.britedex.widget.service.models

import android.util.Log
import com.britedex.common.INotificationCallback
import com.britedex.neurosdk.channels.BaseChannel
import com.britedex.neurosdk.channels.ChannelType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class ChannelWrap(
    private val devAdr: String?,
    internal val channel: BaseChannel<*>,
    val type: ChannelType,
    val customType: ChannelCustomType,
    val id: String?,
    val alias: String? = id
) {
    private val TAG: String = "ChannelWrap"
    private val listeners = CopyOnWriteArrayList<IChannelData<Any>>()
    /**
     * Index of the first sample not yet delivered. Starting at the current total skips samples
     * that were buffered before this wrapper existed.
     */
    private var lastPt: Long = this.channel.totalLength()

    init {
        this.channel.dataLengthChanged.subscribe(object : INotificationCallback<Long> {
            override fun onNotify(o: Any?, l: Long?) {
                processData()
            }

        })
    }

    private fun processData() {
        val totalLength = channel.totalLength()

        // Returns early if the channel is empty or nothing arrived since the last delivery.
        if (totalLength <= 0 || (totalLength - lastPt <= 0)) {
            return
        }

        val data = this@ChannelWrap.channel.readData(lastPt, totalLength - lastPt)

        if (data != null && data.size > 0) {
            this@ChannelWrap.invokeData(data as Array<Any>, this.getTime(lastPt), this.getTimeDuration(lastPt, totalLength))
            // Advances only after a non-empty read, so a null or empty read is retried from the
            // same position on the next notification.
            lastPt = totalLength
        }
    }

    fun addListener(l: IChannelData<Any>) {
        if (!listeners.contains(l)) {
            listeners.add(l)
        }
    }

    fun removeListener(l: IChannelData<Any>) {
        listeners.remove(l)
    }

    fun clearListeners() {
        listeners.clear()
    }

    private fun getTime(c: Long): Double {
        val d = channel.samplingFrequency()
        if (d != 0f)
            // For example, position 500 at 250 Hz gives 2.0 seconds. A zero frequency yields 0.0
            // instead of dividing by zero.
            return c / d.toDouble()
        return 0.0
    }

    private fun getTimeDuration(cF: Long, cT: Long): Double {
        return abs(getTime(cT) - getTime(cF))
    }

    @Suppress("UNCHECKED_CAST")
    private fun invokeData(data: Array<Any>, time: Double, duration: Double) {
        for (i in listeners) {
            try {
                i.received(devAdr, id, data, time, duration, type, customType)
            } catch (ex: Exception) {
                Log.e(TAG, "Error process received data", ex)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseChannel<*>> getChannel(): T {
        return channel as T
    }

    fun clearData(){
        // Moves the read position to the current end, so buffered samples are never delivered.
        lastPt = channel.totalLength()
    }
}
