/*
 * Runs posted Runnables on the Android main thread in batches, fed by one background daemon thread
 * that is started on demand. post queues a task and starts the worker if none exists. The worker
 * waits through fpsHelper between passes, hands the main looper one batch, and blocks until that
 * batch has finished. postWait blocks a background caller until its own task has run, and i()
 * returns one shared instance.
 */
package com.britedex.widget.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

class ThreadUIHelper {
    private var threadProcessor: Thread? = null
    /**
     * Tasks waiting to run on the main thread; cleared when the worker thread ends.
     */
    private val runnableUI = ConcurrentLinkedQueue<Runnable>()
    private val fpsHelper = FPSCounter()
    private val lockTh = ReentrantLock(true)
    private val pause = AtomicBoolean(false)

    init {
        fpsHelper.setNormalFPS(25.0)
    }

    /**
     * Starts the daemon worker unless one is already recorded; threadProcessor is only read or
     * reset while lockTh is held.
     */
    private fun checkThread() {
        try {
            lockTh.lock()
            if (threadProcessor != null) {
                return
            }
            threadProcessor = thread(true,true) {
                val ab = AtomicBoolean()
                Looper.getMainLooper()?.let {
                    val handler = Handler(it)

                    // runs up to 10 queued tasks per pass on the main thread
                    val runnable = Runnable {
                        // Pre-decrement gives step the values 9 down to 0, which is where the
                        // limit of 10 tasks comes from.
                        var step = 10
                        while (!runnableUI.isEmpty() && --step >= 0) {
                            runnableUI.poll().run()
                        }
                        ab.lazySet(false)
                    }
                    try {
                        while (!Thread.currentThread().isInterrupted) {
                            fpsHelper.sleepNormal()
                            if (Looper.getMainLooper() == null) {
                                break
                            }
                            if (pause.get() || runnableUI.isEmpty()) {
                                continue
                            }
                            // Set before posting so the wait below cannot miss a batch that
                            // finishes quickly; this keeps at most one batch pending on the main
                            // thread.
                            ab.set(true)
                            handler.post(runnable)
                            while (ab.get()) {
                                if (!Thread.currentThread().isInterrupted) {
                                    fpsHelper.sleepNormal()
                                    continue
                                }
                                break
                            }
                        }
                    } catch (ignored:InterruptedException) {
                    } finally {
                        // On exit the worker clears its own reference and drops unrun tasks, so
                        // the next post starts a fresh thread with an empty queue.
                        try {
                            lockTh.lock()
                            threadProcessor = null
                            runnableUI.clear()
                        } finally {
                            if (lockTh.isHeldByCurrentThread)
                                lockTh.unlock()
                        }
                    }
                }
            }

        } finally {
            if (lockTh.isHeldByCurrentThread)
                lockTh.unlock()
        }
    }

    fun post(runnable: Runnable):Boolean {
        // Refuses a runnable that is already queued by equals and returns false; otherwise it
        // queues the runnable and makes sure the worker is running.
        if (!runnableUI.contains(runnable) && runnableUI.add(runnable)) {
            checkThread()
            return true
        }
        return false
    }

    @Throws(InterruptedException::class)
    fun postWait(runnable: Runnable) {
        // On the main thread the batch could not run while this waits, so the task runs at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
            return
        }
        // The wrapper is done only once run() has returned, not when it leaves the queue.
        val task = FutureTask<Unit>(runnable, null)
        if (!post(task)){
            return
        }
        // Polls every 5 ms; an interrupt of the caller ends the wait through the
        // InterruptedException declared above.
        while (!task.isDone) {
            Thread.sleep(5)
        }
    }

    companion object {
        private val i by lazy { Holder.inst }
        @JvmStatic
        fun i(): ThreadUIHelper {
            return i
        }
    }

    private object Holder { val inst = ThreadUIHelper() }
}
