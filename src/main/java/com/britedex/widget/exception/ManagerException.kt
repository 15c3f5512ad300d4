package com.britedex.widget.exception

/**
 * Failure of a data manager (local or cloud store) operation.
 */
class ManagerException : ExceptionBase {
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
