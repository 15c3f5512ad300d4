/*
 * Matches a device on type and, optionally, address: a null address accepts any address, but the
 * type must be set and equal to the device's. For example, a filter built with only an address
 * rejects every device.
 */
package com.britedex.widget.service.scan

import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType

class DevScanFilter {

    constructor()

    constructor(type: DeviceType) {
        this.type = type
    }

    constructor(adr: String) {
        this.adr = adr
    }

    constructor(adr: String?, type: DeviceType?) {
        this.adr = adr
        this.type = type
    }

    var type: DeviceType? = null
    var adr: String? = null

    fun isSupported(device: DevWrap?): Boolean =
        if (device == null) false else isSupported(device.address, device.type)

    fun isSupported(address: String?, devType: DeviceType?): Boolean {
        val sAdr = adr == null || adr == address
        return if (devType == null || type == null || devType != type) false else sAdr
    }
}
