/*
 * Mutable channel descriptor with SDK and custom types, id, alias and properties, plus further
 * descriptor lists.
 */
package com.britedex.widget.service.models

import com.britedex.neurosdk.channels.ChannelType

interface IChannelDesc {
    val root: List<IChannelDesc>?
    var type: ChannelType?
    var customType: ChannelCustomType?
    var channelId: String?
    var alias: String?
    val properties: List<IChannelProperty>?
    val allChannelType: List<ChannelType>?
}
