/*
 * Distinguishes the two supported device families.
 */
package com.britedex.widget.service.models

enum class DeviceType {
    CALLIBRI,
    BRAINBIT
}
