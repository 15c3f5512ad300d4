/*
 * Runs an Android service that publishes a shared binder, drives a TaskService loop and can tie
 * its own shutdown to the app closing. Each new instance stores a ServiceBinder for itself in the
 * companion's AtomicReference, and both onBind and the task loop's canInvoke read that reference.
 * onStartCommand starts the loop, whose canInvoke marks the service ready once the binder reports
 * its callback initialized and DeviceManager.init succeeds. stop records whether the process
 * should exit, and onDestroy acts on that flag after tearing down the loop, binder and callback.
 */
package com.britedex.widget.service.processing

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.annotation.StringRes
import com.britedex.widget.service.IServiceBinder
import com.britedex.widget.service.ISrvCallback
import com.britedex.widget.service.disp.ServiceNotify
import com.britedex.widget.service.task.ITaskService
import com.britedex.widget.service.task.TaskService
import com.britedex.widget.util.FormUtil
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

class DevService : Service() {

    companion object {
        private val binder = AtomicReference<IServiceBinder>()

        internal fun binder() =
            binder.get()

        @JvmStatic
        val isServiceRunning: Boolean
            get() {
                // A null application context, or a matching service that is not in the foreground,
                // gives false, so a started but background instance counts as not running.
                FormUtil.getApplicationContext()?.run {
                    ((this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                        .getRunningServices(Integer.MAX_VALUE).firstOrNull {
                            it.service.className == DevService::class.java.name && it.foreground
                        }
                        ?.run { return true })
                }
                return false
            }
    }

    private val tag = "[DevSrv]"
    /**
     * Set true by canInvoke after a successful device init and reset to false whenever the task
     * loop is freshly started, so isInit stays false until canInvoke succeeds again.
     */
    private val readyInit =
        AtomicBoolean(false)
    private val autoCloseService =
        AtomicBoolean(false)
    /**
     * Read in onDestroy: when true, the whole process is ended after the service is destroyed.
     */
    private val autoCloseApplication =
        AtomicBoolean(false)
    private val serviceNotify =
        ServiceNotify()

    internal val deviceManager =
        DeviceManager()
    private val taskService = object : TaskService() {
        // A null binder or a false callback check skips device init and returns whatever readyInit
        // already holds; deviceManager.init is called again on every check that passes, even after
        // readiness.
        override fun canInvoke(): Boolean {
            val isInit = instBinder()?.checkCallbackInit()
            if (isInit == true) {
                // getAndSet lets only the call that flips readyInit from false to true start the
                // holder thread, so it starts once per loop start.
                if (deviceManager.init(baseContext) && !readyInit.getAndSet(true)) {
                    thread(start = true, isDaemon = true) {
                        DevHolderManager.i()
                    }
                }
            }
            return readyInit.get()
        }
    }

    // The shared binder always points to the most recently created service
    init {
        binder.lazySet(ServiceBinder(this))
    }

    private var foregroundCb: FormUtil.ForegroundCallback? = null

    override fun onCreate() {
        super.onCreate()

        application.run {
            FormUtil.init(this)
            FormUtil.i()?.run {
                // Removing any earlier callback first keeps at most one callback from this
                // instance registered if onCreate runs again.
                foregroundCb?.run { removeCallbackForeground(this) }
                foregroundCb =
                    object : FormUtil.ForegroundCallback {
                        override fun onBecameForeground(activity: Activity) {}
                        override fun onBecameBackground(activity: Activity) {}

                        override fun onAppClosed(application: Application) {
                            if (autoCloseService.get()) {
                                // Passing the application flag lets an app close also end the
                                // process if setAutoCloseApplication(true) was called.
                                this@DevService.stop(autoCloseApplication.get())
                            }
                        }
                    }
                addCallbackForeground(foregroundCb!!)
            }
        }
    }

    override fun onDestroy() {
        // The loop is stopped and the binder told first, so no task runs against a closing
        // service.
        taskService.stop()
        instBinder()?.onServiceClose()
        // A later instance registers its own callback.
        foregroundCb?.run { FormUtil.i()?.removeCallbackForeground(this) }
        foregroundCb = null

        super.onDestroy()

        if (autoCloseApplication.get()) {
            System.gc()
            // System.exit(0) ends the whole process, not just this service.
            System.exit(0)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        serviceNotify.clearBlind(this)
        startServiceThread()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? =
        instBinder() as IBinder?


    internal fun stop(isCloseAppIfPossible: Boolean) {
        // The flag is stored before stopService so onDestroy, which runs later, can read it.
        autoCloseApplication.lazySet(isCloseAppIfPossible)
        stopForeground(true)
        stopService(Intent(baseContext, DevService::class.java))
    }

    internal fun setAutoCloseService(autoClose: Boolean) {
        autoCloseService.lazySet(autoClose)
    }

    internal fun setAutoCloseApplication(autoClose: Boolean) {
        autoCloseApplication.lazySet(autoClose)
    }

    private fun instBinder() =
        binder.get()

    private fun startServiceThread() {
        // The class-wide lock keeps concurrent start requests, even from different instances, from
        // racing; readyInit is cleared only when start() reports a fresh start, forcing device
        // init to run again.
        synchronized(DevService::class.java) {
            if (taskService.start()) {
                readyInit.lazySet(false)
            }
        }
    }

    internal fun addTask(intervalSek: Double, task: ITaskService) {
        taskService.addTask(intervalSek, task)
    }

    internal fun removeTask(task: ITaskService) {
        taskService.removeTask(task)
    }

    internal fun isInit() =
        readyInit.get()

    private var callback: ISrvCallback? = null

    internal fun setServiceCallback(callback: ISrvCallback?) {
        this.callback = callback
    }

    internal fun getServiceCallback(): ISrvCallback? =
        callback

    fun clearBlind() {
        serviceNotify.clearBlind(this)
    }

    fun sentNotify(@StringRes msgId: Int?, vararg formatArgs: Any) {
        serviceNotify.sentNotifyBlind(this, msgId, *formatArgs)
    }

    fun sentNotify(msg: String) {
        serviceNotify.sentNotifyBlind(this, msg)
    }
}
