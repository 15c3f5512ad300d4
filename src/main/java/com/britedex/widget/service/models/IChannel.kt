/*
 * Describes a configured channel by its SDK channel types and descriptors.
 */
package com.britedex.widget.service.models

import com.britedex.neurosdk.channels.ChannelType

interface IChannel {
    val physicalTypes: List<ChannelType>?
    val desc: List<IChannelDesc>?
}
