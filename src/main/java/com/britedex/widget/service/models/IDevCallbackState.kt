/*
 * Notified when a device's connection state changes to connected or disconnected.
 */
package com.britedex.widget.service.models

interface IDevCallbackState {
    fun state(dev: DevWrap, connected: Boolean)
}
