/*
 * Callback that ChannelWrap invokes with each batch of new samples, plus its start time and
 * duration.
 */
package com.britedex.widget.service.models

import com.britedex.neurosdk.channels.ChannelType

interface IChannelData<T> {
    fun received(devAdr: String?, channelId: String?, data: Array<T>, time: Double, duration: Double,
                 channelType: ChannelType?, channelCustomType: ChannelCustomType)
}
