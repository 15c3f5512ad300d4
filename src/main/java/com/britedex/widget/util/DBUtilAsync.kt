/*
 * Runs submitted Runnables on a fixed-size thread pool owned by each instance. A shared two-thread
 * instance is built lazily through Holder on the first i() call. Named instances use daemon
 * threads that all carry the given name.
 */
package com.britedex.widget.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class DBUtilAsync @JvmOverloads constructor(limit: Int = THREAD_CNT_DEF, name: String? = null) {
    companion object {
        private var THREAD_CNT_DEF = 2
        private val instance by lazy { Holder.inst }

        @JvmStatic
        fun i(): DBUtilAsync {
            return instance
        }
    }

    constructor(name: String) : this(THREAD_CNT_DEF, name)

    private val es = if (name == null) {
        // A limit of zero or less falls back to THREAD_CNT_DEF, so DBUtilAsync(0) gets two
        // threads.
        Executors.newFixedThreadPool(if (limit <= 0) THREAD_CNT_DEF else limit)
    } else
        Executors.newFixedThreadPool(if (limit <= 0) THREAD_CNT_DEF else limit, object : ThreadFactory {
            override fun newThread(run: Runnable?): Thread {
                val t = Thread(run, name)
                t.setDaemon(true)
                return t
            }
        })

    fun execute(run: Runnable) {
        es.execute(run)
    }

    private object Holder {
        val inst = DBUtilAsync()
    }
}
