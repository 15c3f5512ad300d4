/*
 * Binds to DevService on a daemon thread, waits for the connection, runs a caller's task on the
 * service binder, then unbinds. sync blocks the caller until that thread ends or timeOutMs passes
 * and returns whatever the task stored; async returns at once and discards the task's result. Each
 * call gets its own DConnection with two lock and condition pairs: onServiceConnected signals the
 * bind thread, and the bind thread signals the sync caller through the done flag when it ends. The
 * wait for a connection is fixed at ten seconds.
 */
package com.britedex.widget.service.processing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.britedex.widget.service.IServiceBinder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object DevSrvConnection {

    private val TAG = DevSrvConnection::class.java.simpleName

    /**
     * Returns null when context or task is null, when the bind was refused or no binder arrived,
     * or when the timeout ends first: with timeOutMs 2000 and a task taking 5 s, null comes back
     * after about 2 s while the bind thread runs on. A timeOutMs of zero or less waits without
     * limit.
     */
    fun <CL_RESULT> sync(context: Context?, timeOutMs: Long, task: ITaskConnection<CL_RESULT>?) =
        context?.run ctx@{
            task?.run task@{
                val result = AtomicReference<CL_RESULT?>()
                val connection =
                    DConnection()

                val threadService =
                    Thread(Runnable {
                        invokeBind(
                            this@ctx,
                            connection,
                            result,
                            TimeUnit.SECONDS.toMillis(10),
                            this@task
                        )
                    })
                threadService.isDaemon = true
                threadService.start()

                try {
                    // Returns at once if invokeBind has already finished. Otherwise it waits for its
                    // final signal.
                    connection.waitUntilLockFree(timeOutMs)
                } catch (exception: Exception) {
                    Log.w(TAG, "waitUntilLockFree failed", exception)
                    // waitUntilLockFree handles InterruptedException itself and returns false, so
                    // only other exceptions reach this catch and interrupt the bind thread.
                    threadService.interrupt()
                }
                result.get()
            }
        }

    fun <CL_TASK> async(context: Context?, task: ITaskConnection<CL_TASK>?) {
        context?.run ctx@{
            task?.run task@{
                val connection =
                    DConnection()

                val threadService =
                    Thread(Runnable {
                        invokeBind(
                            this@ctx,
                            connection,
                            null,
                            TimeUnit.SECONDS.toMillis(10),
                            this@task
                        )
                    })
                threadService.isDaemon = true
                threadService.start()
            }
        }
    }

    private fun <CL_RESULT> invokeBind(
        context: Context, connection: DConnection, result: AtomicReference<CL_RESULT?>?,
        timeout: Long, task: ITaskConnection<CL_RESULT>
    ) {
        val serviceIntent = Intent(context, DevService::class.java)

        // If bindService returns false, nothing is unbound, and a sync waiter is woken at once.
        if (context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // The boolean is ignored; the binder is checked instead, so a connection arriving
                // after ten seconds leaves it null and the task is skipped.
                connection.waitUntilConnected(timeout)
                val binder = connection.devSrvBinder
                if (binder != null) {
                    // A null result reference marks the async path, where the task's return value
                    // is dropped.
                    if( result != null )
                        result.lazySet(task.process(binder))
                    else
                        task.process(binder)
                } else {
                    Log.w(TAG, "waitSync failed")
                }
            } finally {
                // Unbinding and signalling sit in finally so a throwing task still releases the
                // connection and wakes a sync waiter; the exception then ends the daemon thread.
                context.unbindService(connection)

                connection.lockSync.withLock {
                    connection.done = true
                    connection.lockSyncCondition.signalAll()
                }
            }
        } else {
            connection.lockSync.withLock {
                connection.done = true
                connection.lockSyncCondition.signalAll()
            }
        }
    }

    interface ITaskConnection<CL_RESULT> {
        fun process(binder: IServiceBinder?): CL_RESULT
    }

    private class DConnection : ServiceConnection {

        private var connected = false
        internal var devSrvBinder: IServiceBinder? = null
        private val lock = ReentrantLock()
        private val lockCondition: Condition =
            lock.newCondition()

        internal val lockSync: ReentrantLock =
            ReentrantLock()
        internal val lockSyncCondition: Condition =
            lockSync.newCondition()
        // Set under lockSync once the bind thread has finished, so a late waiter does not wait.
        internal var done = false

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            connected = true
            // The cast holds only when the service is bound in this process, where onBind returns
            // the shared binder object itself; a binder of any other type throws
            // ClassCastException here.
            devSrvBinder = (binder as IServiceBinder)
            // signalAll needs the lock held, so the wake-up is sent inside withLock.
            lock.withLock {
                lockCondition.signalAll()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            connected = false
        }

        /**
         * Skips waiting when already connected; otherwise waits for a signal, for timeMs, or
         * without limit when timeMs is zero or less, and reports the connected state at that
         * moment, or false if interrupted.
         */
        internal fun waitUntilConnected(timeMs: Long): Boolean {
            if (!connected) {
                try {
                    lock.withLock {
                        (if (timeMs > 0)
                            lockCondition.await(timeMs, TimeUnit.MILLISECONDS)
                        else
                            lockCondition.await())
                    }
                } catch (exception: InterruptedException) {
                    return false
                }
            }
            return connected
        }

        internal fun waitUntilLockFree(timeMs: Long): Boolean {
            if (!done) {
                try {
                    lockSync.withLock {
                        // done is checked again under the lock so a signal sent between the first
                        // check and taking the lock is not missed.
                        if (!done) (if (timeMs > 0)
                            lockSyncCondition.await(timeMs, TimeUnit.MILLISECONDS)
                        else
                            lockSyncCondition.await())
                    }
                } catch (exception: InterruptedException) {
                    return false
                }
            }
            // This reports connection state, not completion; sync ignores it and reads the result
            // directly.
            return connected
        }
    }
}
