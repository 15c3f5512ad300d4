/*
 * Runs registered tasks on one background thread, each at its own interval. start() launches a
 * worker that sets the FPSCounter's normalFPS to 30 and then loops while the started flag holds:
 * it calls tick() whenever canInvoke() allows, then calls fpsHelper.sleepNormal(). stop() clears
 * the flag, so the loop ends on its next check. Tasks live in a synchronized map keyed by task
 * instance, and each is wrapped in a TaskDesc that holds its interval and next due time. A
 * subclass can override canInvoke() to pause ticking without ending the thread.
 */
package com.britedex.widget.service.task

import android.util.Log
import com.britedex.widget.util.FPSCounter
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

open class TaskService {
    private val taskList =
        Collections.synchronizedMap(HashMap<ITaskService, TaskDesc>())
    private val started = AtomicBoolean(false)
    private val fpsHelper = FPSCounter()
    // The thread of the latest start(); a worker that a later start() replaced leaves its loop.
    @Volatile
    private var worker: Thread? = null

    fun start(): Boolean {
        // getAndSet returns the previous value, so only a call made while not started creates a
        // thread; later calls return false.
        if (!started.getAndSet(true)) {
            worker = Thread({
                try {
                    fpsHelper.normalFPS = 30.0
                    while (started.get() && worker === Thread.currentThread() && !Thread.currentThread().isInterrupted) {
                        try {
                            if (canInvoke()) {
                                tick()
                            }
                            fpsHelper.sleepNormal()
                        } catch (ex: InterruptedException) {
                            Log.e(TAG, "Task interrupted", ex)
                        } catch (ex: Exception) {
                            Log.e(TAG, "Error task process", ex)
                        }
                    }
                } finally {
                    // Resetting the flag on every exit, including an uncaught Error, lets start()
                    // launch a new thread later. A replaced worker leaves the flag to the new one.
                    if (worker === Thread.currentThread()) started.lazySet(false)
                    Log.d(TAG, "Stop process DevService")
                }
            }, "DevSrv")
            worker?.start()
            return true
        }
        return false
    }

    fun stop() {
        started.lazySet(false)
    }

    fun tick() {
        val currentTimeMsec = System.currentTimeMillis()
        for (taskDesc in taskList.values) {
            if (currentTimeMsec >= taskDesc.nextInvokeMs) {
                taskDesc.invoke()
                // The next due time counts from this tick's start, not from the previous due time,
                // so a late tick never triggers catch-up runs. A zero interval makes the task run
                // on every tick.
                taskDesc.nextInvokeMs = currentTimeMsec + taskDesc.intervalMs
            }
        }
    }

    fun addTask(intervalSek: Double, task: ITaskService?): Boolean {
        // A task already present is not re-added and its interval is kept; the call returns false.
        if (task != null && !taskList.containsKey(task)) {
            taskList[task] = TaskDesc(intervalSek, task)
            return true
        }
        return false
    }

    fun removeTask(task: ITaskService?) {
        if (task != null) {
            taskList.remove(task)
        }
    }

    fun clearTask() {
        taskList.clear()
    }

    open fun canInvoke(): Boolean {
        return true
    }

    private inner class TaskDesc(var intervalSek: Double, private val task: ITaskService) {
        /**
         * Starts at 0, so a new task runs on the first tick after it is added.
         */
        internal var nextInvokeMs: Long = 0
        private var timeStart: Long = 0
        internal val intervalMs: Long

        init {
            // Negative intervals are clamped to zero, so the task runs every tick.
            if (intervalSek < 0) {
                intervalSek = 0.0
            }
            // For example, 1.5 s gives 1500 ms, and 0.0004 s rounds to 0.
            intervalMs = Math.round(intervalSek * 1000)
        }

        internal operator fun invoke() {
            val currentTimeMsec = System.currentTimeMillis()
            // The first call fixes the start, so the task first receives 0.0; a call made 2500 ms
            // later passes 2.5.
            if (timeStart == 0L) {
                timeStart = currentTimeMsec
            }
            val elapsedTimeSek = (currentTimeMsec - timeStart) * 0.001
            task.process(elapsedTimeSek)
        }

    }

    companion object {
        private var TAG = "[TaskService]"
    }
}
