/*
 * Holds four floats, a from and to range paired with a display range, all 0 by default.
 */
package com.britedex.widget.indicator

class ValueStep {
    var from = 0f
    var to = 0f
    var displayFrom = 0f
    var displayTo = 0f

    constructor()
    constructor(from: Float, to: Float, displayFrom: Float, displayTo: Float) {
        this.from = from
        this.to = to
        this.displayFrom = displayFrom
        this.displayTo = displayTo
    }
}
