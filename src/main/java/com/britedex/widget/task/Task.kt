package com.britedex.widget.task

import java.util.concurrent.atomic.AtomicBoolean

/**
 * By default every stage succeeds and does nothing, so subclasses override only the stages they
 * need.
 */
abstract class Task(prIn: ITaskParam? = null): ITask {
    /**
     * A missing parameter becomes an empty one, so getParam never returns null.
     */
    private var pr: ITaskParam = prIn ?: object : ITaskParam { }

    override fun getParam(): ITaskParam {
        return pr
    }

    /*
    * Выполяется из UI потока.
    */
    override fun preProcess(cancelState: AtomicBoolean): ITaskResult {
        return TaskResult(true)
    }

    /*
     * Выполняется в фоновом потоке
     */
    override fun process(cancelState: AtomicBoolean): ITaskResult {
        return TaskResult(true)
    }

    override fun getMsgId(): Int? {
        return null
    }

    /*
     * Выполняется в UI потоке в конце выполнения
     */
    override fun postProcess(result: ITaskResult, cancelState: AtomicBoolean) {
    }
}
