/*
 * Callback contract for work that TaskService runs periodically, given elapsed seconds.
 */
package com.britedex.widget.service.task

interface ITaskService {
    fun process(timeSec: Double)
}
