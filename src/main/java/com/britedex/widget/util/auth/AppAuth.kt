/*
 * Gives the app one shared entry point for sign-in, sign-up and profile calls, and passes each
 * call unchanged to a pluggable IAppAuth backend. There is a single process-wide instance, reached
 * through i(). Install the backend with setAppAuthDS before use. Until then every call does
 * nothing, the nullable getters return null and the Boolean checks return false.
 */
package com.britedex.widget.util.auth

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import com.britedex.widget.models.user.IUser
import com.britedex.widget.task.ITask
import java.io.File

class AppAuth {
    /**
     * Stays null until setAppAuthDS runs, so every member reaches it through a safe call.
     */
    private var appAuthDS: IAppAuth? = null

    fun updateProfileDataEmail(name: String?, photo: Uri?) {
        appAuthDS?.updateProfileDataEmail(name, photo)
    }

    fun updateProfileDataEmail(name: String?, photoPath: File?) {
        appAuthDS?.updateProfileDataEmail(name, photoPath)
    }

    fun addAuthListener(listener: IAuthListener?) {
        appAuthDS?.addAuthListener(listener)
    }

    fun removeAuthListener(listener: IAuthListener?) {
        appAuthDS?.removeAuthListener(listener)
    }

    val user: IUser?
        get() = appAuthDS?.user

    /**
     * The Elvis operator turns a missing backend into false instead of null, as isVerifiedEmail
     * and isReadyUse also do.
     */
    fun isUserComplete(): Boolean =  appAuthDS?.isUserComplete()?: false

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        appAuthDS?.onActivityResult(requestCode, resultCode, data)
    }

    fun isVerifiedEmail(): Boolean = appAuthDS?.isVerifiedEmail()?: false

    val authType: AuthType?
        get() = appAuthDS?.authType

    @SuppressLint("RestrictedApi")
    fun signInGoogle () {
        appAuthDS?.signInGoogle()
    }

    fun signInFacebook () {
        appAuthDS?.signInFacebook()
    }

    fun signInEmail (login: String?, password: String?) {
        appAuthDS?.signInEmail(login, password)
    }

    fun signUpEmail (name: String, login: String?, password: String?) {
        appAuthDS?.signUpEmail(name,login, password)
    }

    fun resetPasswordEmail (email: String?) {
        appAuthDS?.resetPasswordEmail(email)
    }

    fun signOut() {
        appAuthDS?.signOut()
    }

    fun isReadyUse(): Boolean =  appAuthDS?.isReadyUse()?: false

    fun sendVerificationEmail() {
        appAuthDS?.sendVerificationEmail()
    }

    fun runProfileUpdate(task: ITask) {
        appAuthDS?.runProfileUpdate(task)
    }

    /**
     * The Holder object together with the lazy delegate below creates the single shared instance
     * on the first call to i().
     */
    private object Holder { val inst = AppAuth() }

    companion object {
        var USE_AUTH_SYSTEM = false
        /**
         * Size limit in kilobytes, so the default of 5000 is about 5 MB.
         */
        var MAX_PHOTO_EMAIL_SIZE_KB = 5000  // Kilobyte

        var GOOGLE_DEFAULT_WEB_CLIENT_ID: Int? = null
        private val i: AppAuth by lazy { Holder.inst }
        @JvmStatic
        fun i(): AppAuth  = i
        @JvmStatic
        fun getUserCurrent(): IUser? = i().user
        @JvmStatic
        fun getUserIdCurrent(): String? {
            return getUserCurrent()?.userId
        }
        @JvmStatic
        fun setAppAuthDS(appAuthDS: IAppAuth) { AppAuth.i().appAuthDS = appAuthDS }
    }
}
