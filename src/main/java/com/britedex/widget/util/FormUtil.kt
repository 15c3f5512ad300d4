/*
 * Tracks the app's activities through Android lifecycle callbacks, keeping the top activity, a
 * started-activity count and a foreground flag, and tells registered callbacks about foreground,
 * background, app-close and per-activity events. Lifecycle events arrive on the main thread and
 * update shared state: `topActivity` is guarded by `activityLock`, and the callback lists are
 * synchronized lists that are copied before iteration. `openActivity` turns an `ActivityParam`
 * into an Intent and either starts it or sets it as the current activity's result. Typed
 * preferences live in one SharedPreferences file opened through the top activity, and every write
 * notifies `ParamChangeListener`s. Bluetooth permission requests are keyed by request code in
 * `permListeners` and answered once the host forwards `onRequestPermissionsResult`.
 */
package com.britedex.widget.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.GsonBuilder
import com.britedex.widget.R
import com.britedex.widget.indicator.DevStateView
import com.britedex.widget.notify.Alert
import com.britedex.widget.notify.NotifyBlindActivity
import com.britedex.widget.presenter.ActivityParam
import com.britedex.widget.presenter.FormMap
import com.britedex.widget.presenter.IActivity

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * The constructor registers this object for lifecycle callbacks, so each construction adds another
 * receiver of events. Lifecycle events from before construction are never seen, which is why
 * `count` starts at 0 while `isForeground` starts true.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class FormUtil(application: Application) : ActivityLifecycleCallbacks {

    /**
     * `init`, `i` and `isInit` only forward to `initT`, `inst` and `isInitT`. The static helpers
     * that use `i()` return false or null whenever it yields no instance.
     */
    companion object : SingletonHolder<FormUtil, Application>(::FormUtil) {
        const val PARAM_FORM = "PARAM_FORM"
        const val PARAM = "PARAM"
        const val PARAM_FORM_NEXT = "PARAM_FORM_NEXT"
        /**
         * Request code passed to `startActivityForResult` by `openActivity`, so results of form
         * launches come back under this value.
         */
        const val PARAM_FOR_RESULT_ID = 9284

        const val DEMO_MODE = "DEMO_MODE"

        @JvmStatic
        fun init(application: Application) {
            initT(application)
        }

        @JvmStatic
        fun i(): FormUtil? {
            return inst()
        }

        @JvmStatic
        fun isInit(): Boolean {
            return isInitT()
        }

        @JvmStatic
        fun isOnline(): Boolean {
            return i()?.hasInternetConnection() ?: false
        }

        @JvmStatic
        fun getApplicationContext(): Application? {
            return i()?.appContext
        }

        @JvmStatic
        fun getScreenWidth(activity: Activity): Int {
            // Fills a Point from the default display and returns only its x, the width in pixels.
            val size = Point()
            val w = activity.windowManager
            w.defaultDisplay.getSize(size)
            return size.x
        }

        @JvmStatic
        fun getDefaultTextSize(context: Context): Int {
            // The theme's textAppearance resolves to a style id, and textSize is then read from
            // that style. The result is -1 when the style defines no textSize. The TypedArray is
            // recycled before returning.
            val textSizeAttr = TypedValue()
            context.theme.resolveAttribute(android.R.attr.textAppearance, textSizeAttr, true)
            val attrs = intArrayOf(android.R.attr.textSize)
            val ta = context.obtainStyledAttributes(textSizeAttr.data, attrs)
            val textSize = ta.getDimensionPixelSize(0, -1)
            ta.recycle()
            return textSize
        }
    }

    private val LOG_TAG = FormUtil::class.java.name
    private val SHARED_PREF = "SHARED_PREF_FORM_HELPER"
    /**
     * A stop followed by a start within this window, as in an activity transition, cancels the
     * pending check, so no background event fires.
     */
    private val BACKGROUND_CHECK_DELAY_MS = 500L
    private val BACKGROUND_CLOSE_DELAY_MS = 500L
    var isForeground = true
        private set

    private val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Started minus stopped activities. Example: A starts (1), B starts (2), A stops (1), so the
     * app stays in the foreground.
     */
    private val count = AtomicInteger()
    /**
     * Set when a destroy happens with no started activities and cleared by any start. The delayed
     * close runnable re-reads it, so a start inside the window suppresses `onAppClosed`.
     */
    private val closeApp = AtomicBoolean()

    private val activityLock = ReentrantLock()
    /**
     * Makes `onStart` callbacks fire once per restart of the same top activity. `activityStop`
     * clears it when that activity stops.
     */
    private val alreadyActivityStartedProcess = AtomicBoolean()

    private var topActivity: Activity? = null
    /**
     * Previous top activity, held weakly and written only in `activityChange`.
     */
    private var wPreviewActivity: WeakReference<Activity>? = null

    private val wApp = WeakReference<Application>(application)

    private val foregroundCallback = Collections.synchronizedList(mutableListOf<ForegroundCallback>())
    private val activityCallback = Collections.synchronizedList(mutableListOf<ActivityCallback>())
    private val paramChangeListeners = Collections.synchronizedList(mutableListOf<ParamChangeListener>())
    private val gson = GsonBuilder().create()

    /**
     * Pending permission requests by request code. `invokePermBle` adds entries and
     * `onRequestPermissionsResult` removes them.
     */
    private val permListeners = SparseArray<PermissionWrap>()
    /**
     * Runs permission apply/cancel callbacks on pool threads rather than on the caller's thread.
     */
    private val es = ScheduledThreadPoolExecutor(8)
    private val PERMISSION_BLE = 153

    /**
     * From API 23 coarse location is requested together with the Bluetooth permissions.
     */
    private val BLE_PERM: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            arrayOf(
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH
            )
        }

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    val isBackground: Boolean
        get() = !isForeground

    /**
     * False when the Application has been collected or there is no connected active network.
     */
    fun hasInternetConnection(): Boolean {
        return wApp.get()?.run {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            activeNetwork != null && activeNetwork.isConnected
        } ?: false
    }

    val appContext: Application?
        get() = wApp.get()

    val activity: Activity?
        get() = topActivity

    /**
     * Non-null only when the top activity implements `IActivity`.
     */
    val iActivity: IActivity?
        get() = if (IActivity::class.java.isInstance(activity)) activity as IActivity else null

    /**
     * Uses the window token of the top activity's content view. Nothing happens when no activity
     * is on top.
     */
    fun hideKeyboard() {
        val inputMethodManager = (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE)) as? InputMethodManager
        inputMethodManager?.let { imm ->
            contentView?.let { v ->
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    /**
     * The context comes from `pr` or the current top activity. Without an explicit intent, the
     * form class is looked up by type. If no class is found and the context is an Activity, an
     * empty result Intent is built. An explicit intent lacking both action and component class is
     * also treated as a result for the current activity. Result intents are only passed to
     * `setResult`. Otherwise the intent is started for result or started directly, and then
     * transition animation and `isFinish` are applied.
     */
    internal fun openActivity(pr: ActivityParam, bundleForm: Bundle? = null) {
        val type = pr.type
        var isCurrentActivity = false
        var curActivity = i()?.activity
        val context = pr.context ?: if (curActivity is ContextWrapper) curActivity else null
        if (context == null) return

        var intent = pr.intent
        if (intent == null) {
            // The found class becomes an Intent stored back into `pr.intent`, so later steps and
            // callers see the same object.
            val clazz = FormMap.i().getFormClass(FormMap.i().getFormId(type))
            if (clazz != null) {
                intent = Intent(context, clazz)
                intent.addFlags(0x00010000)
                pr.intent = intent
            }
            else if (context is Activity) {
                isCurrentActivity = true
                intent = Intent()
            }
            else
                return
        }
        else if (intent.action != null || intent.component?.className != null) { }
        else {
            isCurrentActivity = true
        }

        if (pr.bundle != null)
            intent.putExtra(PARAM, pr.bundle)
        if (bundleForm != null)
            intent.putExtra(PARAM_FORM, bundleForm)

        // Receives `pr.intent`. This equals `intent` except in the empty-Intent fallback, where
        // `pr.intent` keeps its earlier value.
        if (context is IActivity)
            context.fillNextFormIntent(pr.intent, pr)

        if (pr.isClearHistory)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Example: `pr.intent` is null, FormMap has no class for the type, and the context is an
        // Activity. The empty Intent carrying only the PARAM/PARAM_FORM extras becomes the result,
        // and nothing is started.
        if (isCurrentActivity) {
            if (context is Activity) {
                context.setResult(Activity.RESULT_OK, intent)
            }
        }
        else if (pr.forResult && context is Activity) {
            context.startActivityForResult(intent, PARAM_FOR_RESULT_ID)
        }
        else {
            // Before a plain start, the intent is also set as the caller's result.
            if (context is Activity) {
                context.setResult(Activity.RESULT_OK, intent)
            }
            context.startActivity(intent)
        }

        val curr = curActivity
        // Animations apply only when both ids are set and an activity was on top before the call.
        if (pr.enterAnim != null && pr.exitAnim != null && curr is Activity) {
            curr.overridePendingTransition(pr.enterAnim!!, pr.exitAnim!!)
        }
        // When nothing was on top but the context is an `IActivity`, that context is the one
        // `isFinish` closes.
        if (curr == null && context is IActivity)
            curActivity = context as Activity
        if (pr.isFinish && curActivity != null && curActivity is IActivity) {
            (curActivity as IActivity).close()
        }
    }

    fun addCallbackForeground(cb: ForegroundCallback) {
        foregroundCallback.add(cb)
    }

    fun removeCallbackForeground(cb: ForegroundCallback) {
        foregroundCallback.remove(cb)
    }

    fun addCallbackActivity(cb: ActivityCallback) {
        activityCallback.add(cb)
    }

    fun removeCallbackActivity(cb: ActivityCallback) {
        activityCallback.remove(cb)
    }

    public fun addListener(listener: ParamChangeListener) {
        paramChangeListeners.add(listener)
    }

    public fun removeListener(listener: ParamChangeListener) {
        paramChangeListeners.remove(listener)
    }

    /**
     * `activityChange` runs before the increment. Clearing all messages on `mainThreadHandler`
     * cancels pending background checks and close checks, since only these callbacks post to it.
     */
    override fun onActivityStarted(activity: Activity) {
        Log.d(LOG_TAG, "onActivityStarted [${activity.javaClass.simpleName}]")
        activityChange(activity)
        count.incrementAndGet()
        closeApp.lazySet(false)
        mainThreadHandler.removeCallbacksAndMessages(null)
        if (!isForeground) {
            isForeground = true
            invokeOnBecameForeground(activity)
        }
    }

    /**
     * The delayed runnable captures this activity, so `onBecameBackground` receives the last one
     * stopped. It fires only if no start happened within the delay.
     */
    override fun onActivityStopped(activity: Activity) {
        Log.d(LOG_TAG, "onActivityStopped [${activity.javaClass.simpleName}]")
        count.decrementAndGet()
        mainThreadHandler.removeCallbacksAndMessages(null)
        mainThreadHandler.postDelayed( {
            if (count.get() == 0) {
                isForeground = false
                invokeOnBecameBackground(activity)
            }
        }, BACKGROUND_CHECK_DELAY_MS)
        activityStop(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(LOG_TAG, "onActivityCreated [${activity.javaClass.simpleName}]")

    }

    /**
     * Re-asserts the top activity without firing any callbacks.
     */
    override fun onActivityResumed(activity: Activity) {
        Log.d(LOG_TAG, "onActivityResumed [${activity.javaClass.simpleName}]")
        activityLock.lock()
        try {
            topActivity.let {
                if (it != activity)
                    topActivity = activity
            }
        } finally {
            activityLock.unlock()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(LOG_TAG, "onActivityPaused [${activity.javaClass.simpleName}]")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d(LOG_TAG, "onActivitySaveInstanceState [${activity.javaClass.simpleName}]")
    }

    /**
     * `count <= 0` means no started activities remain. The runnable re-checks both `count` and
     * `closeApp`, so a start during the delay prevents `onAppClosed`.
     */
    override fun onActivityDestroyed(activity: Activity) {
        Log.d(LOG_TAG, "onActivityDestroyed [${activity.javaClass.simpleName}]")
        if (count.get() <= 0) {
            closeApp.lazySet(true)
            mainThreadHandler.postDelayed({
                if (count.get() <= 0) {
                    isForeground = false
                    if (closeApp.get())
                        invokeOnAppClosed(activity.application)
                }
            }, BACKGROUND_CLOSE_DELAY_MS)
        }
        activityDestroy(activity)
    }

    private fun invokeOnBecameForeground(activity: Activity) {
        // Each callback is isolated, so one throwing does not stop the rest. A copy is iterated, so
        // a callback may add or remove callbacks.
        synchronized(foregroundCallback) { foregroundCallback.toList() }.forEach {
            try {
                it.onBecameForeground(activity)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ForegroundCallback threw exception!", e)
            }
        }
    }

    /**
     * Same copy-and-isolate pattern as `invokeOnBecameForeground`.
     */
    private fun invokeOnBecameBackground(activity: Activity) {
        synchronized(foregroundCallback) { foregroundCallback.toList() }.forEach {
            try {
                it.onBecameBackground(activity)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ForegroundCallback threw exception!", e)
            }
        }
    }

    private fun invokeOnAppClosed(application: Application) {
        synchronized(foregroundCallback) { foregroundCallback.toList() }.forEach {
            try {
                it.onAppClosed(application)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ForegroundCallback threw exception!", e)
            }
        }
    }

    /**
     * Called from `activityChange` when a different activity starts, not from `onActivityCreated`.
     */
    private fun invokeOnActivityCreated(activity: Activity) {
        synchronized(activityCallback) { activityCallback.toList() }.forEach {
            try {
                it.onCreate(activity)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ForegroundListener threw exception!", e)
            }
        }
    }

    private fun invokeOnActivityStart(activity: Activity) {
        synchronized(activityCallback) { activityCallback.toList() }.forEach {
            try {
                it.onStart(activity)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ActivityCallback threw exception!", e)
            }
        }
    }

    private fun invokeOnActivityLoaded(activity: Activity) {
        synchronized(activityCallback) { activityCallback.toList() }.forEach {
            try {
                it.onLoaded(activity)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ActivityCallback threw exception!", e)
            }
        }
    }

    /**
     * Example: with A on top and B starting, previous becomes A, top becomes B, and `onCreate(B)`
     * fires. When A is restarted while still on top, and `activityStop` reset the flag,
     * `onStart(A)` fires once. Callbacks run while the ReentrantLock is held, so a callback on the
     * same thread may re-enter these methods.
     */
    private fun activityChange(activity: Activity) {
        activityLock.lock()
        try {
            topActivity.let {
                if (it != activity) {
                    wPreviewActivity = WeakReference(it)
                    topActivity = activity
                    invokeOnActivityCreated(activity)
                }
                else if (!alreadyActivityStartedProcess.get()) {
                    alreadyActivityStartedProcess.lazySet(true)
                    invokeOnActivityStart(activity)
                }
            }
        } finally {
            activityLock.unlock()
        }
    }

    /**
     * Only the stopped top activity re-arms the `onStart` notification.
     */
    private fun activityStop(activity: Activity) {
        activityLock.lock()
        try {
            if (topActivity == activity) {
                alreadyActivityStartedProcess.lazySet(false)
            }
        } finally {
            activityLock.unlock()
        }
    }

    /**
     * After the top activity is destroyed, `activity` is null until another start or resume.
     */
    private fun activityDestroy(activity: Activity) {
        activityLock.lock()
        try {
            if (activity == topActivity) {
                topActivity = null
            }
        } finally {
            activityLock.unlock()
        }
    }

    /**
     * `Handler()` binds to the calling thread's Looper, so the caller needs one. After 100 ms,
     * whichever activity is on top at that moment is reported.
     */
    fun notifyActivityLoaded() {
        Handler().postDelayed( {
            activity?.let { activity -> invokeOnActivityLoaded(activity) }
        }, 100)
    }

    interface ForegroundCallback {
        fun onBecameForeground(activity: Activity)
        fun onBecameBackground(activity: Activity)
        fun onAppClosed(application: Application)
    }

    interface ActivityCallback {
        fun onCreate(activity: Activity)
        fun onStart(activity: Activity)
        fun onLoaded(activity: Activity)
    }

    interface ParamChangeListener {
        fun change(key: String)
    }

    /**
     * Acts only when the app is in the background and an activity is still recorded on top. It
     * sends a PendingIntent for NotifyBlindActivity with clear-top and single-top flags.
     */
    fun bringApplicationToFront() {
        activity?.run {
            if (isBackground)  {
                val it = Intent(this, NotifyBlindActivity::class.java)
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                val pi = PendingIntent.getActivity(this, 0, it, 0)
                try {
                    pi.send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Null when nothing is on top or that activity has no view with this id.
     */
    fun findDevStateCurrent(): DevStateView? {
        return activity?.findViewById(R.id.dev_state_pan)
    }

    /**
     * Null runnables are dropped. Others are handed to ThreadUIHelper.
     */
    fun runOnUiThread(runnable: Runnable?) {
        if (runnable == null) return
        ThreadUIHelper.i().post(runnable)
    }

    /**
     * Blocks the caller until the FutureTask has run. A throw inside the runnable surfaces as
     * ExecutionException and goes to `displayError`. Interruption ends the wait silently.
     */
    fun runOnUiThreadWait(runnable: Runnable) {
        val task = FutureTask<Unit>(runnable, null)
        runOnUiThread(task)
        try {
            task.get()
        } catch (e: InterruptedException) {

        } catch (e: ExecutionException) {
            displayError("---[runOnUiThreadWait]---", e)
        }
    }

    /**
     * Null when no activity is on top.
     */
    protected val contentView: View?
        get() = activity?.findViewById(android.R.id.content)

    /**
     * An `IActivity` on top handles the error itself. Otherwise the error is logged and, if `msg`
     * is non-empty and a content view exists, shown as an error snackbar on the UI thread.
     */
    public fun displayError(msg: String, ex: Exception?) {
        val ac = iActivity
        if (ac != null)
            ac.displayError(null, msg, ex)
        else {
            Log.e("CMN_ERR", msg, ex)
            contentView?.let { view ->
                if (!TextUtils.isEmpty(msg))
                    runOnUiThread(Runnable { Alert.snackError(view, msg) })
            }
        }
    }

    /**
     * A null id gives an empty message, so only the `IActivity` or logging path acts. A non-null
     * id with no top activity does nothing, not even logging.
     */
    public fun displayError(@StringRes msgId: Int?, ex: Exception?) {
        if (msgId != null) {
            activity?.let { displayError(it.getString(msgId), ex) }
        }
        else
            displayError("", ex)
    }

    /**
     * Logs only when an exception is given. The snackbar needs a non-empty message and a content
     * view.
     */
    public fun displayWarning(msg: String, ex: Exception?) {
        if (ex != null)
            Log.e("CMN_ERR_WRN", msg, ex)
        contentView?.let { view ->
            if (!TextUtils.isEmpty(msg))
                runOnUiThread(Runnable { Alert.snackInfo(view, msg) })
        }
    }

    public fun displayWarning(@StringRes msgId: Int?, ex: Exception?) {
        if (msgId != null) {
            activity?.let { displayWarning(it.getString(msgId), ex) }
        }
        else
            displayWarning("", ex)
    }

    public fun displayInfo(msg: String, ex: Exception?) {
        if (ex != null)
            Log.e("CMN_ERR_INF", msg, ex)
        contentView?.let { view ->
            if (!TextUtils.isEmpty(msg))
                runOnUiThread(Runnable { Alert.snackInfo(view, msg) })
        }
    }

    /**
     * Same id handling as `displayError(Int?, Exception?)`.
     */
    public fun displayInfo(@StringRes msgId: Int?, ex: Exception?) {
        if (msgId != null) {
            activity?.let { displayInfo(it.getString(msgId), ex) }
        }
        else
            displayInfo("", ex)
    }

    private fun invokeParamChange(key: String) {
        synchronized(paramChangeListeners) { paramChangeListeners.toList() }.forEach {
            try {
                it.change(key)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "ParamChangeListener threw exception!", e)
            }
        }
    }

    /**
     * Opened through the top activity, so every param method returns false or null while no
     * activity is on top.
     */
    private fun getPref() : SharedPreferences? {
        return activity?.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
    }

    /**
     * Objects are stored as Gson JSON. When the stored JSON already equals the new one, nothing is
     * written or notified, yet the method still returns true. Null data stores a null string,
     * which SharedPreferences treats as removing the key, and listeners are still notified.
     */
    public fun saveParam(key: String, data: Serializable?): Boolean {
        val pref = getPref()
        if (pref != null) {
            var v: String? = null
            if (data != null) {
                v = gson.toJson(data)
                if (getParamStr(key) == v)
                    return true
            }
            pref.edit().putString(key, v).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    /**
     * Unlike the object overload, this one always writes and notifies, even when the value is
     * unchanged.
     */
    public fun saveParam(key: String, data: String): Boolean {
        val pref = getPref()
        if (pref != null) {
            pref.edit().putString(key, data).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    public fun saveParam(key: String, data: Int): Boolean {
        val pref = getPref()
        if (pref != null) {
            pref.edit().putInt(key, data).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    public fun saveParam(key: String, data: Long): Boolean {
        val pref = getPref()
        if (pref != null) {
            pref.edit().putLong(key, data).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    public fun saveParam(key: String, data: Float): Boolean {
        val pref = getPref()
        if (pref != null) {
            pref.edit().putFloat(key, data).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    public fun saveParam(key: String, data: Boolean): Boolean {
        val pref = getPref()
        if (pref != null) {
            pref.edit().putBoolean(key, data).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    public fun saveParam(key: String, data: Set<String>): Boolean {
        val pref = getPref()
        if (pref != null) {
            pref.edit().putStringSet(key, data).apply()
            invokeParamChange(key)
            return true
        }
        return false
    }

    /**
     * Listeners hear only about keys that existed. The result is true whenever the preferences are
     * reachable.
     */
    public fun clearParam(key: String): Boolean {
        val pref = getPref()
        if (pref != null) {
            if (pref.contains(key)) {
                pref.edit().remove(key).apply()
                invokeParamChange(key)
            }
            return true
        }
        return false
    }

    public fun getParamStr(key: String) : String? {
        val pref: SharedPreferences? = getPref()
        return if (pref != null && pref.contains(key)) pref.getString(key, null) else null
    }

    /**
     * Null when `clazz` is null, the key is absent, or the stored string is empty. Otherwise the
     * JSON is parsed into `clazz`.
     */
    public fun <T> getParamObj(key: String, clazz: Class<T>?) : T? {
        val pref: SharedPreferences? = getPref()
        if (clazz != null && pref != null && pref.contains(key)) {
            val v = pref.getString(key, null)
            if (!TextUtils.isEmpty(v))
                return gson.fromJson(v, clazz)
        }
        return null
    }

    /**
     * Since `contains` is checked first, the MIN_VALUE defaults are not returned for absent keys.
     * Null means absent or no top activity.
     */
    public fun getParamInt(key: String) : Int? {
        val pref:SharedPreferences? = getPref()
        return if (pref != null && pref.contains(key)) pref.getInt(key, Int.MIN_VALUE) else null
    }

    public fun getParamLong(key: String) : Long? {
        val pref:SharedPreferences? = getPref()
        return if (pref != null && pref.contains(key)) pref.getLong(key, Long.MIN_VALUE) else null
    }

    public fun getParamFloat(key: String) : Float? {
        val pref:SharedPreferences? = getPref()
        return if (pref != null && pref.contains(key)) pref.getFloat(key, Float.MIN_VALUE) else null
    }

    public fun getParamBool(key: String) : Boolean? {
        val pref:SharedPreferences? = getPref()
        return if (pref != null && pref.contains(key)) pref.getBoolean(key, false) else null
    }

    public fun getParamSet(key: String) : Set<String>? {
        val pref:SharedPreferences? = getPref()
        return if (pref != null && pref.contains(key)) pref.getStringSet(key, null) else null
    }

    /**
     * The host must forward its results here. Unknown codes are ignored. Without an Application
     * the entry stays in place. Otherwise it is removed before dispatch, so each request is
     * answered once. The outcome is taken from `checkSelfPermission`, not from `grantResults`: any
     * permission still denied, or an empty list, leads to cancel.
     */
    public fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permListeners.indexOfKey(requestCode) < 0) return

        val context = appContext ?: return
        permListeners[requestCode].let { permWrap ->
            permListeners.delete(requestCode)
            if (permWrap.getPerm().isNullOrEmpty()) {
                executePermCancel(permWrap.getPermissionResult())
                return
            }
            permWrap.getPerm()?.forEach { perm ->
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                    executePermCancel(permWrap.getPermissionResult())
                    return
                }
            }
            executePermApply(permWrap.getPermissionResult())
        }
    }

    /**
     * A null event is ignored. `cancel()` runs on an executor thread, not the UI thread.
     */
    private fun executePermCancel(event: IPermissionResult?) {
        if (event == null) return
        es.execute {
            event.cancel()
        }
    }

    private fun executePermApply(event: IPermissionResult?) {
        if (event == null) return
        es.execute {
            event.apply()
        }
    }

    interface IPermissionResult {
        fun apply()
        fun cancel()
    }

    /**
     * Pairs a result callback with the permissions it asked for, so the grant state can be
     * re-checked later.
     */
    private inner class PermissionWrap(private val permissionResult: IPermissionResult?, private val perm: Array<String>?) {

        fun getPerm(): Array<String>? {
            return perm
        }

        fun getPermissionResult(): IPermissionResult? {
            return permissionResult
        }
    }

    /**
     * With no top activity the request is cancelled. If every BLE permission is granted, `apply`
     * runs at once. Otherwise a request code is registered when an event is given, the calling
     * thread pauses 500 ms, and the system request is posted to the UI thread.
     */
    fun invokePermBle(event: IPermissionResult?) {
        val current = activity
        if (current == null) {
            executePermCancel(event)
            return
        }
        var isChk = false
        // `return@forEach` only skips ahead, and `isChk` stays true once any permission is found
        // missing.
        BLE_PERM.forEach { perm ->
            if (ContextCompat.checkSelfPermission(current, perm) != PackageManager.PERMISSION_GRANTED) {
                isChk = true
                return@forEach
            }
        }
        if (isChk) {
            // Starts at 153. Example: if 153 is already pending, `newID()` is called until it
            // returns a free code between 1 and 0xFFFE. Without an event nothing is registered,
            // and 153 is used.
            var reqId = PERMISSION_BLE
            if (event != null) {
                // pick a request code in range that is not already awaiting a result
                while (permListeners.indexOfKey(reqId) >= 0 || reqId >= 0xFFFF || reqId <= 0)
                    reqId = MathUtil.newID()
                permListeners.put(reqId, PermissionWrap(event, BLE_PERM))
            }
            Thread.sleep(500)
            // Copied to a val so the posted Runnable captures the final code.
            val permId = reqId
            runOnUiThread(Runnable {
                activity?.let { act -> ActivityCompat.requestPermissions(act, BLE_PERM, permId) }
            })
        }
        else executePermApply(event)
    }

}
