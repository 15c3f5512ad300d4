/*
 * Implements every listener callback with an empty body, so subclasses override only the events
 * they need.
 */
package com.britedex.widget.indicator

open class RingProgressViewAdapter : RingProgressViewListener {
    override fun onModeChanged(isIndeterminate: Boolean) {
    }

    override fun onAnimationReset() {
    }

    override fun onProgressUpdate(currentProgress: Float) {
    }

    override fun onProgressUpdateEnd(currentProgress: Float) {
    }
}
