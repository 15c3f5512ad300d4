/*
 * Callback through which async manager calls report a result or failure.
 */
package com.britedex.widget.models

import com.britedex.widget.exception.ManagerException

/**
 * Error carries an optional code, message, detail and exception together, any of which may be
 * null.
 */
interface IOperationAsync<CL_DATA> {

  fun success(item: CL_DATA?)

  fun error(code: Int?, message: String?, detail: String?, ex: ManagerException?)

}
