/*
 * Holds one electrode's id, contact state and an optional measured value.
 */
package com.britedex.widget.service.models

class DevElState(val elId: String?, val elState: ElState, val elValue: Double? = null) {
    enum class ElState {
        Normal,
        HighResistance,
        Detached
    }
}
