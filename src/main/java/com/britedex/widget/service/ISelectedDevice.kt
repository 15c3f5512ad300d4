/*
 * Contract for reporting that the device at a given address was selected or deselected.
 */
package com.britedex.widget.service

interface ISelectedDevice {
    fun selectedState(address: String, selected: Boolean)
}
