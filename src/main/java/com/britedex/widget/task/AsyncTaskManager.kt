/*
 * Runs one ITask at a time on the AsyncTask thread pool through a single lazily built manager, and
 * starting a new task cancels the one still running. Each run calls preProcess on the UI thread,
 * process in the background and postProcess back on the UI thread. One AtomicBoolean is passed to
 * all three calls so the task can notice cancellation. An optional wait dialog is shown meanwhile.
 */
package com.britedex.widget.task

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.KeyEvent

import com.britedex.widget.notify.Alert

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class AsyncTaskManager {

    companion object {
        /**
         * Holder.inst is created once, so every companion call shares one manager and one
         * asyncTask field.
         */
        private val i: AsyncTaskManager by lazy { Holder.inst }

        fun cancelAll() {
            i.cancelTask()
        }

        fun start(context: Activity, task: ITask) {
            i.startTask(context, task, false)
        }

        fun start(context: Activity, task: ITask, showWaitDialog: Boolean) {
            i.startTask(context, task, showWaitDialog)
        }
    }

    @Volatile
    private var asyncTask: AsyncTaskImpl<Void, Void, Void?>? = null

    @Synchronized
    private fun startTask(context: Activity?, task: ITask?, showWaitDialog: Boolean) {
        if (task != null) {
            // Cancelling first keeps at most one task running; a null task leaves the current one
            // untouched.
            cancelTask()
            asyncTask = AsyncTaskImpl<Void, Void, Void?>(context, task, showWaitDialog)
            asyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    @Synchronized
    private fun cancelTask() {
        if (asyncTask != null && !asyncTask!!.isCancelled &&
            asyncTask!!.status != AsyncTask.Status.FINISHED
        ) {
            // The shared flag asks the task code to stop, then cancel(false) marks the AsyncTask
            // cancelled without interrupting its worker thread.
            asyncTask!!.cancel()
            asyncTask!!.cancel(false)
            asyncTask = null
        }
    }

    class AsyncTaskImpl<Params, Progress, Result> constructor(
        context: Context?,
        task: ITask?,
        showWaitDialog: Boolean
    ) : AsyncTask<Params, Progress, Result>() {

        private val task: ITask?
        private val showWaitDialog: Boolean
        private val cancelState = AtomicBoolean()
        /**
         * Held weakly so a running task does not keep its activity alive; without it no dialog
         * appears.
         */
        private val wContext: WeakReference<Context?>
        private var taskResult: ITaskResult? = null

        init {
            this.task = task
            this.showWaitDialog = showWaitDialog
            if (this.task == null)
                throw NullPointerException("task can't be null")

            if (context != null)
                wContext = WeakReference(context)
            else throw NullPointerException("context can't be null")
        }

        private fun getContext(): Context? {
            return wContext.get()
        }

        override fun onPreExecute() {
            taskResult = task!!.preProcess(cancelState)
            // A failed preProcess cancels before the background step, so process is skipped and
            // onCancelled receives the preProcess result.
            if (taskResult == null || !taskResult!!.isSuccess())
                cancel(true)
            else {
                if (showWaitDialog) {
                    showDialog()
                }
            }
        }

        override fun doInBackground(vararg params: Params): Result? {
            // Stored in a field because doInBackground returns null; onPostExecute hands this
            // value to postProcess.
            taskResult = task!!.process(cancelState)
            return null
        }

        override fun onPostExecute(result: Result?) {
            try {
                task!!.postProcess(taskResult!!, cancelState)
            } finally {
                // In finally so the dialog closes even when postProcess throws.
                if (showWaitDialog) {
                    cancelDialog()
                }
            }
        }

        override fun onCancelled() {
            if (showWaitDialog) {
                cancelDialog()
            }
            task!!.postProcess(taskResult!!, cancelState)
        }

        private fun showDialog() {
            val dlg = getContext()?.let { Alert.showLongProcessDialog(it) }
            dlg?.setOnKeyListener(object: DialogInterface.OnKeyListener{
                override fun onKey(di: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Back cancels with interruption and consumes the key, so the default handling
                    // does not run.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancel(true)
                        return true
                    }
                    return false
                }
            })
        }

        private fun cancelDialog() {
            Alert.cancelLongProcessDialog()
        }

        fun cancel() {
            cancelState.lazySet(true)
        }
    }

    private object Holder {
        val inst = AsyncTaskManager()
    }
}
