/*
 * Categories of failure reported through IDevCallback.error.
 */
package com.britedex.widget.service.models

enum class DevErrorType {
    UNSPECIFIED,
    DEV_STATE,
    BATTERY_STATE,
    PARAM_SET,
    CHANNEL_CREATE,
    PARAM_READ
}
