/*
 * Reports only whether a task step succeeded, through isSuccess.
 */
package com.britedex.widget.task

interface ITaskResult {
    fun isSuccess(): Boolean
}
