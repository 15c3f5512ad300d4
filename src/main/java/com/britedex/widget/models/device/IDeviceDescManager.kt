/*
 * Binds the generic manager contract to device descriptions searched by DeviceDescSearch with Long
 * ids.
 */
package com.britedex.widget.models.device

import com.britedex.widget.models.IManager

interface IDeviceDescManager: IManager<Long, DeviceDesc, DeviceDescSearch> {
}
