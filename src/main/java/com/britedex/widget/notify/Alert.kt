/*
 * Groups static helpers for transient UI feedback: a wait dialog that cannot be dismissed by the
 * user, colored Snackbars, a one-shot vibration and a two-button confirmation dialog. Only the
 * wait dialog keeps state, as a weak reference to the dialog currently shown. Each show first
 * cancels the previous dialog, and cancelLongProcessDialog closes whichever one is still alive.
 * Every snack overload funnels through snackShow and differs only in the background color resource
 * and in whether an action is passed. Overloads that take a string resource resolve the text
 * through the view's context first.
 */
package com.britedex.widget.notify

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.britedex.widget.R
import com.britedex.widget.util.FormUtil

import java.lang.ref.WeakReference

object Alert {

    /**
     * Resolves to this same object, so calls made through it reach the private members below.
     */
    private val i : Alert by lazy { Holder.inst }

    private object Holder { val inst = Alert }

    /**
     * Held weakly so this object does not keep a shown dialog, or its context, reachable. A dialog
     * that has been collected simply reads as null when cancelled.
     */
    private var wLongProcessDialog: WeakReference<AlertDialog>? = null

    @JvmStatic
    fun showLongProcessDialog(context: Context): AlertDialog? {
        return i.showLPDialog(context)
    }

    @JvmStatic
    fun cancelLongProcessDialog() {
        i.cancelLPDialog()
    }

    /**
     * A null context returns null without touching the tracked dialog. Otherwise the old dialog is
     * cancelled before the new one is tracked, so at most one is remembered. setCancelable(false)
     * means back presses and outside taps cannot close it; only cancelLongProcessDialog can.
     */
    private fun showLPDialog(context: Context?) : AlertDialog? {
        context?.let {
            cancelLPDialog()
            val mBuilder = AlertDialog.Builder(it)
            mBuilder.setView(R.layout.alert_wait)
            mBuilder.setCancelable(false)
            val mAlert = mBuilder.create()
            wLongProcessDialog = WeakReference(mAlert)
            mAlert.show()
            return mAlert
        }
        return null
    }

    private fun cancelLPDialog() {
        // Clears the reference even when the dialog was already collected. When nothing is
        // tracked, this does nothing.
        wLongProcessDialog?.let {
            val dialog = it.get()
            dialog?.cancel()
            it.clear()
            wLongProcessDialog = null
        }
    }

    /**
     * Each kind of snack maps to its own color resource. The overloads without actionNam and
     * clickListener pass null for both, so no action button appears.
     */
    @JvmStatic
    fun snackWarning(view: View, @StringRes msgId: Int, actionNam: String?, clickListener: View.OnClickListener?) = snackWarning(view, view.context.getString(msgId), actionNam, clickListener)

    @JvmStatic
    fun snackWarning(view: View, msg: String, actionNam: String?, clickListener: View.OnClickListener?) = snackShow(view, msg, R.color.toastWarning, actionNam, clickListener)

    @JvmStatic
    fun snackSuccess(view: View, @StringRes msgId: Int, actionNam: String?, clickListener: View.OnClickListener?) = snackSuccess(view, view.context.getString(msgId), actionNam, clickListener)

    @JvmStatic
    fun snackSuccess(view: View, msg: String, actionNam: String?, clickListener: View.OnClickListener?) = snackShow(view, msg, R.color.toastSuccess, actionNam, clickListener)

    @JvmStatic
    fun snackError(view: View, @StringRes msgId: Int, actionNam: String?, clickListener: View.OnClickListener?) = snackError(view, view.context.getString(msgId), actionNam, clickListener)

    @JvmStatic
    fun snackError(view: View, msg: String, actionNam: String?, clickListener: View.OnClickListener?) = snackShow(view, msg, R.color.toastError, actionNam, clickListener)

    @JvmStatic
    fun snackInfo(view: View, @StringRes msgId: Int, actionNam: String?, clickListener: View.OnClickListener?) = snackInfo(view, view.context.getString(msgId), actionNam, clickListener)

    @JvmStatic
    fun snackInfo(view: View, msg: String, actionNam: String?, clickListener: View.OnClickListener?) = snackShow(view, msg, R.color.toastInfo, actionNam, clickListener)

    @JvmStatic
    fun snackWarning(view: View, @StringRes msgId: Int) = snackWarning(view, view.context.getString(msgId), null, null)

    @JvmStatic
    fun snackWarning(view: View, msg: String) = snackWarning(view, msg, null, null)

    @JvmStatic
    fun snackSuccess(view: View, msg: String) = snackSuccess(view, msg, null, null)

    @JvmStatic
    fun snackInfo(view: View, msg: String) = snackInfo(view, msg, null, null)

    @JvmStatic
    fun snackSuccess(view: View, @StringRes msgId: Int) = snackSuccess(view, view.context.getString(msgId), null, null)

    @JvmStatic
    fun snackError(view: View, @StringRes msgId: Int) = snackError(view, view.context.getString(msgId), null, null)

    @JvmStatic
    fun snackError(view: View, msg: String) = snackError(view, msg, null, null)

    @JvmStatic
    fun snackInfo(view: View, @StringRes msgId: Int) = snackInfo(view, view.context.getString(msgId), null, null)

    private fun snackShow(view: View, msg: String, @ColorRes colorResId: Int, actionNam: String?, clickListener: View.OnClickListener?) {
        // Any exception while building or showing is swallowed and nothing is shown. One example
        // is Snackbar.make finding no suitable parent for view.
        try {
            // The duration is given directly in milliseconds, here five seconds.
            val snackbar = Snackbar.make(view, msg, 5000)
            // An action appears only when a listener and a non-empty name are both given. Either
            // one alone shows no action.
            clickListener?.let {
                if (!TextUtils.isEmpty(actionNam)) {
                    snackbar.setAction(actionNam, it)
                }
            }
            val snackbarView = snackbar.view
            snackbar.setActionTextColor(ContextCompat.getColor(view.context, R.color.snackbarText))
            // Looks up the message view by the Material library id. If that view is missing, the
            // text keeps its default color.
            val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            textView?.let {
                it.setTextColor(ContextCompat.getColor(view.context, R.color.snackbarText))
            }
            val context = view.context
            // getColor(int, Theme) exists from API 23, so earlier versions use the one-argument
            // form. The background is set directly on the Snackbar view, replacing its styled
            // background.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                snackbarView.setBackgroundColor(context.resources.getColor(colorResId))
            } else {
                snackbarView.setBackgroundColor(context.resources.getColor(colorResId, null))
            }
            snackbar.show()
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun vibrate(context: Context?, duration: Long) {
        // A null context or a duration of zero or less does nothing. createOneShot would reject a
        // non-positive duration anyway.
        if (context != null && duration > 0) {
            try {
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // -1 is VibrationEffect.DEFAULT_AMPLITUDE. Exceptions, such as a missing
                    // vibrate permission, are caught below and ignored.
                    VibrationEffect.createOneShot(duration, -1)?.let {
                        v.vibrate(it)
                    }
                } else {
                    v.vibrate(duration)
                }
            } catch (ig: Exception) {
            }
        }
    }

    /**
     * Callback for showConfirmDialog, which calls only apply, after the OK button closes the
     * dialog. The cancel button closes the dialog without calling cancel.
     */
    interface IConfirmDialog {
        fun apply()
        fun cancel()
    }

    /**
     * Each null text argument leaves the text already in the alert_confirm layout. Returns null
     * without showing anything when FormUtil.i() or its activity is null, or when no
     * LayoutInflater is available.
     */
    @JvmStatic
    fun showConfirmDialog(callback: IConfirmDialog, @StringRes txtHeader: Int? = null, @StringRes txtMessage: Int? = null, @StringRes txtApply: Int? = null, @StringRes txtCancel: Int? = null): AlertDialog? {
        FormUtil.i()?.activity?.let {
            val mBuilder = AlertDialog.Builder(it)

            val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return null
            // Inflated with no parent, so the inflater does not apply layout params from the
            // layout's root.
            val mView = inflater.inflate(R.layout.alert_confirm, null)
            mBuilder.setView(mView)
            val alertLogout = mBuilder.create()

            val btnOk: Button = mView.findViewById(R.id.btn_apply)
            txtApply?.let { btnOk.setText(it) }

            val btnCnl: Button = mView.findViewById(R.id.btn_cancel)
            txtCancel?.let { btnCnl.setText(it) }

            txtHeader?.let {
                val txtAlertTitle = mView.findViewById<TextView>(R.id.txt_alert_title)
                txtAlertTitle?.setText(it)
            }
            txtMessage?.let {
                val txtConfirmMessage = mView.findViewById<TextView>(R.id.txt_confirm_message)
                txtConfirmMessage?.setText(it)
            }

            // The dialog is cancelled first, so it is already closed when apply runs.
            btnOk.setOnClickListener {
                alertLogout.cancel()
                callback.apply()
            }
            btnCnl.setOnClickListener {
                alertLogout.cancel()
            }

            // The window width is 90% of FormUtil.getScreenWidth, rounded; for example, 1080 gives
            // 972. The decor background is replaced with alert_picker_bg, and both changes are
            // applied before show.
            alertLogout.window?.let { wnd ->
                wnd.decorView.setBackgroundResource(R.drawable.alert_picker_bg)
                val width = Math.round(FormUtil.getScreenWidth(it) * 0.9f)
                wnd.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            }
            alertLogout.show()
            return alertLogout
        } ?: return null
    }

}
