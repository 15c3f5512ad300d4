/*
 * Shows a non-cancelable dialog listing devices and reports the user's choice through
 * AlertCallback. show() copies the given devices into devList, inflates the list layout and gives
 * the LazyListView an adapter whose load() pages through getItems(). Each exit path (item click,
 * repeat button, back key) first calls cancel() and then calls the matching callback method.
 * alertDialogDevList and llDevice are shared state: cancel() and the dismiss and cancel listeners
 * null them, so only the most recently shown dialog is ever tracked.
 */
package com.britedex.widget.alert

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AlertDialog
import com.britedex.widget.R
import com.britedex.widget.list.ILazyItemHolder
import com.britedex.widget.list.ILazyListAdapter
import com.britedex.widget.list.LazyListView
import com.britedex.widget.presenter.IActivity
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.util.FormUtil
import com.britedex.widget.util.holder.DeviceSdkItemHolder
import kotlin.math.min
import kotlin.math.roundToInt

class AlertDevList (val callback: AlertCallback?){
    private var alertDialogDevList: AlertDialog? = null
    private var llDevice: LazyListView? = null

    private val TAG: String = "AlertDevList"
    private var devList: List<DevWrap> = emptyList()

    /**
     * Drops both references so a later cancel() finds nothing to close and the old view tree is
     * not held.
     */
    private fun clearAlertDialogDevList() {
        alertDialogDevList = null
        llDevice = null
    }

    /**
     * Errors during hide or dismiss are only logged, so callers can call this at any time, even
     * when no dialog is showing.
     */
    fun cancel() {
        try {
            if (alertDialogDevList != null) {
                alertDialogDevList?.hide()
                alertDialogDevList?.dismiss()
                clearAlertDialogDevList()
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error cancelAlertDialogDevList", e )
        }
    }

    /**
     * Returns one page of devList for the lazy list, cut at the end of the list. For example, with
     * 25 devices, from = 20 and cnt = 10 give items 20 to 24, and from = 25 gives an empty list.
     */
    internal fun getItems(from: Int, cnt: Int): List<DevWrap> {

        return if (from < devList.size)
            devList.subList(from, min(cnt + from, devList.size))
        else emptyList()
    }

    fun <T> show(activity: T, devList: Collection<DevWrap>?): Boolean  where
            T : Activity, T : IActivity
    {
        if (activity.isDestroyed()) {
            return false
        }
        // Runs before the empty check, so an empty or null list still closes any dialog already
        // showing.
        cancel()
        if (devList.isNullOrEmpty()) {
            return false
        }

        // Copies the input so that later changes to the caller's collection do not shift the pages
        // that getItems() returns.
        this.devList = ArrayList(devList)

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.list_dev, null)

        llDevice = view.findViewById(R.id.ll_device_founded)
        llDevice?.let {
            llDevice -> llDevice.setEmptyText(R.string.title_list_empty)

            llDevice.setAdapter(object : ILazyListAdapter<DevWrap> {
                override fun createHolder(layoutItemView: View?): ILazyItemHolder<DevWrap> {
                    return object : DeviceSdkItemHolder(layoutItemView, activity, llDevice) {
                        override fun onItemClick(dev: DevWrap?) {
                            // Closes the dialog before reporting the choice, so the callback is
                            // free to open a new one.
                            this@AlertDevList.cancel()
                            dev?.let {
                                this@AlertDevList.callback?.selected(it)
                            }
                        }
                    }
                }

                override fun load(from: Int, cnt: Int): Collection<DevWrap> {
                    return getItems(from, cnt)
                }
            })

            view.findViewById<View>(R.id.btn_repeat_scan).setOnClickListener { v: View ->
                cancel()
                callback?.repeat()
            }

            val builder = AlertDialog.Builder(activity)

            builder.setView(view)

            alertDialogDevList = builder.create()
            // Clearing here keeps a later cancel() from acting on a dialog that is already gone. A
            // dialog shown since then keeps its references.
            alertDialogDevList?.setOnDismissListener(DialogInterface.OnDismissListener { d -> if (alertDialogDevList === d) clearAlertDialogDevList() })
            alertDialogDevList?.setOnCancelListener(DialogInterface.OnCancelListener { d ->
                if (alertDialogDevList === d) clearAlertDialogDevList()
            })
            val window: Window? = alertDialogDevList?.getWindow()
            window?.let {
                it.getDecorView().setBackgroundResource(R.drawable.panel_rounded)
                // Makes the dialog 90% of the screen width, so a 1080 px wide screen gives 972 px,
                // while the height follows its content.
                it.setLayout((FormUtil.getScreenWidth(activity) * 0.9f).roundToInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            // Back presses and outside touches do not close the dialog on their own; the key
            // listener below handles back instead.
            alertDialogDevList?.setCancelable(false)
            alertDialogDevList?.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancel()
                    callback?.backPressed()
                }
                // Consumes every key event, not only back, so none reach the dialog's default
                // handling.
                true
            }

            alertDialogDevList?.show()

            return true
        }

        // Reached only when the layout has no list view, so no dialog is shown.
        return false
    }
    public interface AlertCallback {
        fun backPressed()
        fun repeat()
        fun selected(dev:DevWrap)
    }
}
