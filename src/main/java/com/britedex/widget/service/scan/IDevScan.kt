/*
 * Receives online devices and scan start and stop notifications.
 */
package com.britedex.widget.service.scan

import com.britedex.widget.service.models.DevWrap

interface IDevScan {
    fun founded(device: DevWrap)
    fun stateScan(scanning: Boolean)
}
