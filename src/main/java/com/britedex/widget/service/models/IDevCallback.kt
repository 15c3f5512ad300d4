/*
 * Receives device events beyond connection state: power level, typed errors with an optional
 * string resource, and electrode state.
 */
package com.britedex.widget.service.models

import androidx.annotation.StringRes

interface IDevCallback : IDevCallbackState {
    fun powerValue(dev: DevWrap, level: Int)
    fun error(
        dev: DevWrap?, @StringRes msgId: Int?, ex: Exception?,
        type: DevErrorType
    )
    fun electrodeState(dev: DevWrap, state: DevElState)
}
