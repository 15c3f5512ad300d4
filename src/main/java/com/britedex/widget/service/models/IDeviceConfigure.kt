/*
 * A persisted device setup, marked as an ObjectBox base entity, listing channels and parameters.
 */
package com.britedex.widget.service.models

import io.objectbox.annotation.BaseEntity

@BaseEntity
interface IDeviceConfigure {
    var id: Long?
    val channels: List<IChannel>?
    val deviceParams: List<IDeviceParam>?
}
