/*
 * Runs click unless an earlier click through this object is still running; overlapping calls are
 * dropped, not queued.
 */
package com.britedex.widget.util

import java.util.concurrent.atomic.AtomicBoolean

abstract class OneClick<T> {
    private val canProcess = AtomicBoolean(true)

    operator fun invoke(vararg param: T) {
        if (canProcess.getAndSet(false)) {
            click(*param)
            canProcess.lazySet(true)
        }
    }

    abstract fun click(vararg param: T)
}
