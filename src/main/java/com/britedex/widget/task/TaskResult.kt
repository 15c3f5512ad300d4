/*
 * Plain ITaskResult holding a success flag and an optional exception; isSuccess and getSuccess
 * return the same flag.
 */
package com.britedex.widget.task

import com.britedex.widget.exception.ExceptionBase

class TaskResult : ITaskResult {

    private var success: Boolean = false
    private var exception: ExceptionBase? = null

    fun getSuccess(): Boolean {
        return success
    }

    fun getException(): ExceptionBase? {
        return exception
    }

    constructor(){
    }
    constructor(success: Boolean){
        this.success = success
    }
    /**
     * Built from an exception alone, or with no arguments, success stays false.
     */
    constructor(exception: ExceptionBase){
        this.exception = exception
    }
    constructor(success: Boolean, exception: ExceptionBase){
        this.success = success
        this.exception = exception
    }

    override fun isSuccess(): Boolean {
        return success
    }
}
