/*
 * Derives IDs from a random UUID: an Int hash, a non-negative Long from its high bits, or that
 * Long's text.
 */
package com.britedex.widget.util

import java.util.UUID

object MathUtil {
    @JvmStatic
    fun newID():Int {
        return UUID.randomUUID().hashCode()
    }
    @JvmStatic
    fun newIDl():Long {
        return UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    }
    @JvmStatic
    fun newIDs():String {
        return newIDl().toString()
    }
}
