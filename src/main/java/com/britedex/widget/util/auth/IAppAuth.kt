/*
 * Defines what a sign-in backend must provide to AppAuth, which forwards each of its calls here
 * one to one. The sign-in, sign-up, reset, verification and update calls return nothing, so their
 * outcomes have to reach callers some other way, such as the listeners registered here.
 */
package com.britedex.widget.util.auth

import android.content.Intent
import android.net.Uri
import com.britedex.widget.models.user.IUser
import com.britedex.widget.task.ITask
import java.io.File

interface IAppAuth  {
    /**
     * The two overloads take the new photo either as a content Uri or as a local File.
     */
    fun updateProfileDataEmail(name: String?, photo: Uri?)
    fun updateProfileDataEmail(name: String?, photoPath: File?)
    fun addAuthListener(listener: IAuthListener?)
    fun removeAuthListener(listener: IAuthListener?)
    val user: IUser?
    fun isUserComplete(): Boolean
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun isVerifiedEmail(): Boolean
    val authType: AuthType?
    fun signInGoogle ()
    fun signInFacebook()
    fun signInEmail(login: String?, password: String?)
    fun signUpEmail(name: String, login: String?, password: String?)
    fun resetPasswordEmail(email: String?)
    fun signOut()
    fun isReadyUse(): Boolean
    fun sendVerificationEmail()
    fun runProfileUpdate(task: ITask)

}
