/*
 * A named property with optional Double, Long, Float and Int value slots.
 */
package com.britedex.widget.service.models

interface IChannelProperty {
    var field: String?
    var valD: Double?
    var valL: Long?
    var valF: Float?
    var valI: Int?
}
