/*
 * Callbacks for switches into or out of indeterminate mode, animation resets and progress changes.
 */
package com.britedex.widget.indicator

interface RingProgressViewListener {
    fun onModeChanged(isIndeterminate: Boolean)

    fun onAnimationReset()

    fun onProgressUpdate(currentProgress: Float)

    fun onProgressUpdateEnd(currentProgress: Float)
}
