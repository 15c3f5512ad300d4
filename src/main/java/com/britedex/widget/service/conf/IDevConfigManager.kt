/*
 * Declares a lookup from a device wrapper to its device configuration, or null.
 */
package com.britedex.widget.service.conf

import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.IDeviceConfigure

interface IDevConfigManager {
    fun getConf(dev: DevWrap?): IDeviceConfigure?
}
