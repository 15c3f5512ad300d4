/*
 * Receives auth outcomes from a backend: session changes, errors with an optional exception, and
 * notices that an operation started, was cancelled or finished, with each finish notice carrying a
 * message.
 */
package com.britedex.widget.util.auth

import com.britedex.widget.exception.ExceptionBase
import com.britedex.widget.models.user.IUser

interface IAuthListener {
    fun signIn(user: IUser, verified: Boolean)
    fun signOut()
    fun error(message: String?, ex: ExceptionBase?)
    fun operationStart(type: AuthOperationType)
    fun operationCancel()
    fun sentVerificationEmail(message: String)
    fun sentResetPasswordEmail(message: String)
    fun sentProfileUpdate(user: IUser, message: String)
}
