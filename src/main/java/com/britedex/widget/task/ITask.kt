package com.britedex.widget.task

import java.util.concurrent.atomic.AtomicBoolean

/**
 * All three stages get the same cancelState, which the manager sets on cancelAll or a newer start.
 */
interface ITask {
    fun getParam(): ITaskParam
    fun getMsgId(): Int?

    /*
     * Выполяется из UI потока.
     */
    fun preProcess(cancelState: AtomicBoolean): ITaskResult

    /*
     * Выполняется в фоновом потоке
     */
    fun process(cancelState: AtomicBoolean): ITaskResult

    /*
     * Выполняется в UI потоке в конце выполнения
     */
    fun postProcess(result: ITaskResult, cancelState: AtomicBoolean)
}
