package com.britedex.widget.exception

/**
 * Base of the library's own exceptions.
 */
open class ExceptionBase : Exception {
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
