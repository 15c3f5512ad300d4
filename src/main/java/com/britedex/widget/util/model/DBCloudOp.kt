/*
 * Wraps Firebase Firestore reads, writes and deletes so that callers can either block until the
 * task finishes or hand the work to a daemon thread and get a callback. Each blocking path starts
 * a Firestore task, waits on it with Tasks.await under a timeout in seconds, and turns failures
 * into ManagerException. Tasks.await must not run on the Android main thread, so the sync methods
 * belong on worker threads, while the async ones create their own threads. The Short, Normal and
 * Long variants only fix the timeout at 5, 15 or 30 seconds. Read results pass through an
 * IDataOpGet processor, and async outcomes go to IOperationAsync success or error.
 */
package com.britedex.widget.util.model

import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.britedex.widget.exception.ManagerException
import com.britedex.widget.models.IOperationAsync
import com.britedex.widget.util.FormUtil

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.concurrent.thread

class DBCloudOp<CL_PARAM, CL_RESULT> {

    companion object {
        /**
         * Returns a fresh instance on each call. Instances hold only constants, so no state is
         * shared between calls.
         */
        @JvmStatic
        fun <CL_PARAM, CL_RESULT> i() = DBCloudOp<CL_PARAM, CL_RESULT>()
    }

    private val TAG = "[DBCloudOp]"

    /**
     * A non-positive timeSekOp passed to a sync method does not mean "no wait". It falls back to
     * TIME_OUT_LONG * 10, which is 300 seconds.
     */
    private val TIME_OUT_SHORT = 5// короткий таймаут операции, сек
    private val TIME_VERY_SHORT = 1// 1 сек пытаемся отправить в облако, если нет сети
    private val TIME_OUT_NORMAL = 15// обычный таймаут операции, сек
    private val TIME_OUT_LONG = 30 // длинный таймаут операции, сек

    /**
     * Turns the raw snapshot into the caller's result type. The snapshot may be null, and a
     * ManagerException thrown here reaches the caller of syncGet unchanged.
     */
    interface IDataOpGet<CL_PARAM, CL_RESULT> {
        @Throws(ManagerException::class)
        fun process(param: CL_PARAM, snapshots: QuerySnapshot?): CL_RESULT
    }

    /**
     * Попытаться синхронно получить данные из облака, синхронно в плане выходит из функции,
     * когда либо получили данные, либо ошибку/таймаут
     */
    @Throws(ManagerException::class)
    fun syncGet(
        query: Query?,
        param: CL_PARAM,
        queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>,
        timeSekOp: Int
    ): CL_RESULT? {
        // A null query returns null without calling the processor, so a null result can mean
        // either "no query" or whatever the processor returned.
        query ?: return null
        var res: CL_RESULT? = null
        try {
            val task: Task<QuerySnapshot> = query.get()
            if (timeSekOp > 0) {
                // Throws TimeoutException if the read is not done in time, for example after 5 s
                // for syncGetShort. The catch below wraps it in ManagerException.
                Tasks.await(task, timeSekOp.toLong(), TimeUnit.SECONDS)
            } else {
                Tasks.await(task, TIME_OUT_LONG * 10.toLong(), TimeUnit.SECONDS)
            }

            if (!task.isSuccessful && task.exception != null) {
                throw ManagerException("Failed operation", task.exception as Throwable)
            }

            // Only a successful task reaches the processor. A task that failed without an
            // exception leaves res null.
            if (task.isSuccessful) {
                res = queryProcessor.process(param, task.result)
            }

        } catch (e: Exception) {
            // Keeps a ManagerException as it is and wraps every other Exception, so callers handle
            // a single exception type for this block.
            throw if (e is ManagerException) e else ManagerException(e)
        }

        return res
    }

    @Throws(ManagerException::class)
    fun syncGetShort(
        query: Query?,
        param: CL_PARAM,
        queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>
    ): CL_RESULT? {
        return syncGet(query, param, queryProcessor, TIME_OUT_SHORT)
    }

    @Throws(ManagerException::class)
    fun syncGetNormal(
        query: Query?,
        param: CL_PARAM,
        queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>
    ): CL_RESULT? {
        return syncGet(query, param, queryProcessor, TIME_OUT_NORMAL)
    }

    @Throws(ManagerException::class)
    fun syncGetLong(
        query: Query?,
        param: CL_PARAM,
        queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>
    ): CL_RESULT? {
        return syncGet(query, param, queryProcessor, TIME_OUT_LONG)
    }

    /**
     * Выполняются:
     *  - set  в режиме useDelete=false
     *  - del в режиме useDelete=true
     * Попытаться синхронно отравить данные в облако, синхронно в плане выходит из функции,
     * когда либо отправили данные, либо ошибку/таймаут
     * @param useDelete - тип выполняемого действия: вставка в облако или удаление из облако
     */
    @Throws(ManagerException::class)
    fun syncOp(dr: DocumentReference?, param: CL_PARAM, useDelete: Boolean, timeSekOp: Int) {
        // A null reference is a silent no-op, and the async wrappers then still report success.
        dr ?: return

        try {
            val task = if (useDelete) {
                dr.delete()
            } else {
                // A null param fails the cast to Any, and the outer catch wraps the resulting
                // exception in ManagerException.
                dr.set(param as Any)
            }

            // есть активное соединение с сетью с попыткой отправки данных
            if (FormUtil.isOnline()) {
                // With a network, a timeout throws, and the call fails the same way a read does.
                if (timeSekOp > 0) {
                    Tasks.await(task, timeSekOp.toLong(), TimeUnit.SECONDS)
                } else {
                    Tasks.await(task, TIME_OUT_LONG * 10.toLong(), TimeUnit.SECONDS)
                }
            } else {
                // сети нет: ожидаем не более 1 сек, это наименьший порог.
                // ошибки по таймауту не возвращаем
                try {
                    // The wait is min(1, max(0, timeSekOp)) seconds: 15 gives 1 s, and 0 or a
                    // negative value gives 0 s, so the task must already be done or a timeout
                    // follows at once. After a swallowed timeout the task is still pending, with
                    // isSuccessful false and exception null, so the check below does not throw and
                    // the method returns normally.
                    Tasks.await(
                        task,
                        Math.min(TIME_VERY_SHORT, Math.max(0, timeSekOp)).toLong(),
                        TimeUnit.SECONDS
                    )
                } catch (e: TimeoutException) {
                    Log.w(TAG, "TIME OUT")
                }
            }

            // Throws only for completed tasks whose exception is set. A task still pending after
            // the offline wait passes this check.
            if (!task.isSuccessful && task.exception != null) {
                throw ManagerException("Failed operation", task.exception as Throwable)
            }

        } catch (e: Exception) {
            throw if (e is ManagerException) e else ManagerException(e)
        }
    }

    /**
     * Writes param as the whole document content via set, which replaces what the document held
     * before.
     */
    @Throws(ManagerException::class)
    fun syncSetShort(dr: DocumentReference?, param: CL_PARAM) =
        syncOp(dr, param, false, TIME_OUT_SHORT)

    @Throws(ManagerException::class)
    fun syncSetNormal(dr: DocumentReference?, param: CL_PARAM) =
        syncOp(dr, param, false, TIME_OUT_NORMAL)

    @Throws(ManagerException::class)
    fun syncSetLong(dr: DocumentReference?, param: CL_PARAM) =
        syncOp(dr, param, false, TIME_OUT_LONG)

    /**
     * Асинхронная вставка данных в облако, которая выполняется в отдельном
     * потоке, и не заставляет обычный вызывающий поток ждать
     * результатов, либо ошибки сохранения, либо таймаута (TimeOUT)
     *
     * @param dr               - ссылка, в какое место сохранять данные в облаке
     * @param timeSekOp        - время ожидания операции
     * @param param            - параметр, над которым выполняется операция
     * @param opRes            - что сделать после ожидания, после операции
     */
    @Throws(ManagerException::class)
    fun asyncSet(
        dr: DocumentReference?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?,
        timeSekOp: Int
    ) {
        // Runs on a daemon thread, so a pending write does not keep the process alive. Success and
        // error callbacks run on that thread, not on the caller's, and the error code is always 0.
        thread(start = true, isDaemon = true) {
            try {
                syncOp(dr, param, false, timeSekOp)
                opRes?.success(param)
            } catch (e: ManagerException) {
                // Only ManagerException is caught here, which is the type syncOp wraps its own
                // failures into.
                opRes?.error(0, e.message, e.toString(), e)
            }
        }
    }

    @Throws(ManagerException::class)
    fun asyncSetShort(
        dr: DocumentReference?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?
    ) {
        asyncSet(dr, param, opRes, TIME_OUT_SHORT)
    }

    @Throws(ManagerException::class)
    fun asyncSetNormal(
        dr: DocumentReference?,  param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?
    ) {
        asyncSet(dr, param, opRes, TIME_OUT_NORMAL)
    }

    @Throws(ManagerException::class)
    fun asyncSetLong(
        dr: DocumentReference?,  param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?
    ) {
        asyncSet(dr, param, opRes, TIME_OUT_LONG)
    }

    /**
     * A delete does not use param's content. param is only handed back to the async callbacks.
     */
    @Throws(ManagerException::class)
    fun syncDelShort(dr: DocumentReference?, param: CL_PARAM) =
        syncOp(dr, param, true, TIME_OUT_SHORT)

    @Throws(ManagerException::class)
    fun syncDelNormal(dr: DocumentReference?, param: CL_PARAM) =
        syncOp(dr, param, true, TIME_OUT_NORMAL)

    @Throws(ManagerException::class)
    fun syncDelLong(dr: DocumentReference?, param: CL_PARAM) =
        syncOp(dr, param, true, TIME_OUT_LONG)

    /**
     * @param opRes - чтобы ловить ошибки сохранения
     * @param timeSekOp - время ожидания крутилки операции
     */
    @Throws(ManagerException::class)
    fun asyncDel(
        dr: DocumentReference?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?, timeSekOp: Int
    ) {
        // Uses the same threading as asyncSet: a daemon thread, callbacks run on it, and the error
        // code is 0.
        thread(start = true, isDaemon = true) {
            try {
                syncOp(dr, param, true, timeSekOp)
                opRes?.success(param)
            } catch (e: ManagerException) {
                opRes?.error(0, e.message, e.toString(), e)
            }
        }
    }

    @Throws(ManagerException::class)
    fun asyncDelShort(
        dr: DocumentReference?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?
    ) {
        asyncDel(dr, param, opRes, TIME_OUT_SHORT)
    }

    @Throws(ManagerException::class)
    fun asyncDelNormal(
        dr: DocumentReference?,   param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?
    ) {
        asyncDel(dr, param, opRes, TIME_OUT_NORMAL)
    }

    @Throws(ManagerException::class)
    fun asyncDelLong(
        dr: DocumentReference?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?
    ) {
        asyncDel(dr, param, opRes, TIME_OUT_LONG)
    }

    /**
     * массовое удаление документов, найденных по запросу
     * @param timeSekOp - время ожидания операции
     */
    @Throws(ManagerException::class)
    fun syncDel(
        query: Query?,
        param: CL_PARAM,
        timeSekOp: Int
    ) {
        // A null query returns without doing anything, so asyncDel then reports success.
        query ?: return

        try {
            val task: Task<QuerySnapshot> = query.get()

            if (timeSekOp > 0) {
                Tasks.await(task, timeSekOp.toLong(), TimeUnit.SECONDS)
            } else {
                Tasks.await(task, TIME_OUT_LONG * 10.toLong(), TimeUnit.SECONDS)
            }

            if (!task.isSuccessful && task.exception != null) {
                throw ManagerException("Failed operation", task.exception as Throwable)
            }

            // An empty or missing result deletes nothing and returns normally.
            if (task.isSuccessful && task.result != null && task.result!!.documents.isNotEmpty()) {

                // All deletes are started before any wait, so they run concurrently and are then
                // awaited one by one.
                val listTasks = ArrayList<Task<Void>>()

                for (document in task.result!!.documents) {
                    listTasks.add(document.reference.delete())
                }
                for (taskDelSet in listTasks) {

                    // Each wait has its own timeout, so 3 documents with timeSekOp 5 can block for
                    // up to 15 s in total. A timeout leaves the loop with ManagerException, and
                    // the later deletes stay started but unwatched.
                    if (timeSekOp > 0) {
                        Tasks.await(taskDelSet, timeSekOp.toLong(), TimeUnit.SECONDS)
                    } else {
                        Tasks.await(taskDelSet, TIME_OUT_LONG * 10.toLong(), TimeUnit.SECONDS)
                    }

                    if (!task.isSuccessful && task.exception != null) {
                        throw ManagerException("Failed operation", task.exception as Throwable)
                    }
                }
            }

        } catch (e: Exception) {
            throw if (e is ManagerException) e else ManagerException(e)
        }

    }

    /**
     * These overloads share their names with the DocumentReference ones; the Query argument type
     * selects syncDel.
     */
    @Throws(ManagerException::class)
    fun syncDelShort(query: Query?, param: CL_PARAM) = syncDel(query, param, TIME_OUT_SHORT)

    @Throws(ManagerException::class)
    fun syncDelNormal(query: Query?, param: CL_PARAM) = syncDel(query, param, TIME_OUT_NORMAL)

    @Throws(ManagerException::class)
    fun syncDelLong(query: Query?, param: CL_PARAM) = syncDel(query, param, TIME_OUT_LONG)

    @Throws(ManagerException::class)
    fun asyncDel(
        query: Query?,
        param: CL_PARAM,
        opRes: IOperationAsync<CL_PARAM>?,
        timeSekOp: Int
    ) {
        // On success the callback gets param back, not the number of documents deleted.
        thread(start = true, isDaemon = true) {
            try {
                syncDel(query, param, timeSekOp)
                opRes?.success(param)
            } catch (e: ManagerException) {
                opRes?.error(0, e.message, e.toString(), e)
            }
        }
    }

    @Throws(ManagerException::class)
    fun asyncDelShort(query: Query?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?) {
        asyncDel(query, param, opRes, TIME_OUT_SHORT)
    }

    @Throws(ManagerException::class)
    fun asyncDelNormal(query: Query?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?) {
        asyncDel(query, param, opRes, TIME_OUT_NORMAL)
    }

    @Throws(ManagerException::class)
    fun asyncDelLong(query: Query?, param: CL_PARAM, opRes: IOperationAsync<CL_PARAM>?) {
        asyncDel(query, param, opRes, TIME_OUT_LONG)
    }

    @Throws(ManagerException::class)
    fun asyncGet(
        query: Query?, param: CL_PARAM, queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>,
        opRes: IOperationAsync<CL_RESULT>?,
        timeSekOp: Int
    ) {
        // Builds the thread unstarted so that isDaemon can be set first, because Java rejects
        // setting it after start.
        Thread {
            try {
                val resp = syncGet(query, param, queryProcessor, timeSekOp)
                // resp may be null, for example for a null query or an unsuccessful task without
                // an exception, and it is still delivered through success.
                opRes?.success(resp)
            } catch (e: ManagerException) {
                opRes?.error(0, e.message, e.toString(), e)
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    @Throws(ManagerException::class)
    fun asyncGetShort(
        query: Query?,  param: CL_PARAM, queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>,
        opRes: IOperationAsync<CL_RESULT>?
    ) {
        // Waits at most 5 s for the read, like the other Short variants.
        asyncGet(query, param, queryProcessor, opRes, TIME_OUT_SHORT)
    }

    @Throws(ManagerException::class)
    fun asyncGetNormal(
        query: Query?,  param: CL_PARAM, queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>,
        opRes: IOperationAsync<CL_RESULT>?
    ) {
        asyncGet(query, param, queryProcessor, opRes, TIME_OUT_NORMAL)
    }

    @Throws(ManagerException::class)
    fun asyncGetLong(
        query: Query?,  param: CL_PARAM, queryProcessor: IDataOpGet<CL_PARAM, CL_RESULT>,
        opRes: IOperationAsync<CL_RESULT>?
    ) {
        asyncGet(query, param, queryProcessor, opRes, TIME_OUT_LONG)
    }
}
