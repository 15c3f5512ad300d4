/*
 * Builds one instance on the first initT call using double-checked locking; later arguments are
 * ignored.
 */
package com.britedex.widget.util

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    protected fun initT(arg: A): T {
        val i = instance
        if (i != null) return i
        synchronized(this) {
            val i2 = instance
            return if (i2 !== null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Releasing the creator lets anything it captured be collected, since it never
                // runs again.
                creator = null
                created
            }
        }
    }

    protected fun isInitT(): Boolean = instance != null

    protected fun inst(): T? = instance
}
