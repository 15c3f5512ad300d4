/*
 * Kinds of auth operation passed to IAuthListener.operationStart.
 */
package com.britedex.widget.util.auth

enum class AuthOperationType {OTHER, SIGN_OUT, PROFILE_UPDATE }
