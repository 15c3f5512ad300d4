/*
 * Base screen class for the app's forms. onCreate handles a launcher relaunch over a running app,
 * initializes FormUtil, fixes portrait full-screen mode, then inflates the layout that FormMap
 * assigns to the class. While that layout inflates in the background, a wait view is shown. The
 * widgetTemplate found in the inflated layout drives titles, toolbar items and the wait indicator.
 * After inflation the subclass hooks run in this order: initForm, then optionally preProcess,
 * process and postProcess through AsyncTaskManager, and finally formLoaded is set so FormUtil is
 * told the form has loaded. The class also wraps resource lookup by name, FormUtil settings
 * storage, snackbar messages and the GPS permission and result callbacks.
 */
package com.britedex.widget.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.AttrRes
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.content.ContextCompat

import com.britedex.widget.R
import com.britedex.widget.button.BadgeButton
import com.britedex.widget.gps.GPSHolder
import com.britedex.widget.gps.GPSProviderImpl
import com.britedex.widget.notify.Alert
import com.britedex.widget.service.SrvFab
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.processing.DevHolderManager
import com.britedex.widget.task.AsyncTaskManager
import com.britedex.widget.task.ITaskParam
import com.britedex.widget.task.ITaskResult
import com.britedex.widget.task.Task
import com.britedex.widget.task.TaskResult
import com.britedex.widget.util.FormUtil
import com.britedex.widget.util.OneClick

import java.io.File
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

open class ActivityBase : AppCompatActivity(), IActivity {

    /**
     * Uses the runtime class, so each subclass logs under its own simple name.
     */
    protected val TAG = javaClass.simpleName as String

    /**
     * Window for the double back press: a second press at the task root within 1000 ms of the
     * prompt exits the app.
     */
    private val TIME_INTERVAL = 1000 // # milliseconds, desired time passed between two back presses.
    /**
     * Starts at 0, so the first back press at the task root always shows the prompt, because 0 +
     * 1000 is far below the current time.
     */
    private var backPressedTime = 0L // used by onBackPressed()
    /**
     * Cancelled and cleared by hideMessage, which onStop calls.
     */
    private var messageLast: Toast? = null

    /**
     * Intent extras holding animation resource ids that onBackPressed applies when this form
     * closes; the transition is overridden only when both extras are present.
     */
    protected val SLIDE_FORM_IN = "SLIDE_FORM_IN" // дополнительный параметр для вызываемых Activity
    protected val SLIDE_FORM_OUT = "SLIDE_FORM_OUT" // дополнительный параметр для вызываемых Activity

    /**
     * Set after the async layout inflation, when R.id.widget_template is found. While it is null,
     * setTitle falls back to the Activity title and the toolbar, subtitle and wait-indicator
     * helpers do nothing or return false or null.
     */
    protected var widgetTemplate: LayoutMainTemplate? = null

    /**
     * When saved state holds true under this key, onCreate returns right after FormUtil init, so
     * no layout, orientation or full-screen setup happens.
     */
    protected val SKIP_FORM_INIT = "SKIP_FORM_INIT" // дополнительный параметр для перезагрузки Activity без вызова инит процесса


    protected fun getContentView(): View? {
        return findViewById(android.R.id.content)
    }

    /**
     * Resolves the layout id for this class through FormMap, then the title resource mapped to
     * that layout. A null or 0 title id leaves the current title unchanged.
     */
    protected fun initTitle() {
        val map = FormMap.i()
        val idTitle = map.getFormTitleId(map.getFormId(javaClass))
        if (idTitle != null && idTitle != 0) {
            setTitle(idTitle)
        }
    }

    /**
     * Brings the home screen forward in a new task rather than finishing Activities, then asks
     * SrvFab to stop the service.
     */
    fun exitApp() {
        val setIntent = Intent(Intent.ACTION_MAIN)
        setIntent.addCategory(Intent.CATEGORY_HOME)
        setIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(setIntent)
        SrvFab.i().stopService(application, true)
    }

    /**
     * Three cases: pop a fragment back-stack entry; close a non-root form with its optional slide
     * animation; or, at the task root, require a double press to exit.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            super.onBackPressed()
        } else if (!isTaskRoot) {
            // Holds the intent that started this form so its slide extras can be read after
            // super.onBackPressed begins finishing it.
            val startActivity = intent
            super.onBackPressed()
            if (startActivity != null && startActivity.hasExtra(SLIDE_FORM_IN) && startActivity.hasExtra(SLIDE_FORM_OUT)) {
                overridePendingTransition(
                    intent.getIntExtra(SLIDE_FORM_IN, R.anim.slide_up_in),
                    intent.getIntExtra(SLIDE_FORM_OUT, R.anim.slide_up_out)
                )
            }
        } else {
            // Vibrates for 100 ms on every root back press. Example: a prompt at t=5000 sets
            // backPressedTime to 5000; a press at 5800 exits because 6000 > 5800; a press at 6200
            // instead shows the prompt again and resets the time to 6200.
            Alert.vibrate(this, 100)
            if (backPressedTime + TIME_INTERVAL > System.currentTimeMillis()) {
                exitApp()
            } else {
                displayInfo(null, getString(R.string.exit_press_back_twice_message))
                backPressedTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Looks up a string resource by its name in this package. A null or blank key, or an unknown
     * name (id 0), returns null; param values are applied as format arguments only when at least
     * one is passed.
     */
    override fun getStrByKey(key: String?, vararg param: Any): String? {
        if (key != null && key.trim().isNotEmpty()) {
            val resources = resources
            val resId = resources.getIdentifier(key, "string", packageName)
            if (resId != 0) {
                if (param.isEmpty()) {
                    return resources.getString(resId)
                }
                return resources.getString(resId, *param)
            }
        }

        return null
    }

    /**
     * Resolves the colour id through getColorIdByKey, so an unknown or blank key gives null
     * instead of throwing.
     */
    override fun getColorByKey(key: String?): Int? {
        return getColorIdByKey(key)?.let { ContextCompat.getColor(this, it) }
    }

    /**
     * Same lookup pattern as getStrByKey but returns the drawable id itself; null means blank key
     * or no such drawable.
     */
    @DrawableRes
    override fun getDrawableIdByKey(key: String?): Int? {
        if (key != null && key.trim().isNotEmpty()) {
            val resId = resources.getIdentifier(key, "drawable", packageName)
            if (resId != 0) {
                return resId
            }
        }

        return null
    }

    /**
     * Returns null when no drawable is found under the name.
     */
    override fun getDrawableByKey(key: String): Drawable? {
        return getDrawableIdByKey(key)?.let { ContextCompat.getDrawable(this, it) }
    }

    /**
     * Resolves a raw resource id by name; null for a blank key or when no raw resource has that
     * name.
     */
    override fun getRawIdByKey(key: String?): Int? {
        if (key != null && key.trim().isNotEmpty()) {
            val resId = resources.getIdentifier(key, "raw", packageName)
            if (resId != 0) {
                return resId
            }
        }

        return null
    }

    /**
     * T is not checked against the real view class, so a wrong type argument fails only where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findVById(id: Int): T? {
        return findViewById(id)
    }

    @ColorRes
    override fun getColorIdByKey(key: String?): Int? {
        // The trim predicate drops all characters up to and including space, so a key made only of
        // spaces or control characters counts as blank.
        if (key != null && key.trim { it <= ' ' }.isNotEmpty()) {
            val resId = resources.getIdentifier(key, "color", packageName)
            if (resId != 0) {
                return resId
            }
        }

        return null
    }

    /**
     * Called once the async layout is set and the toolbar and title are ready, with the Bundle
     * that onCreate received.
     */
    @CallSuper
    override fun initForm(savedInstanceState: Bundle?) = Unit

    /**
     * First of the three load hooks that runProcess wraps in a Task. The default reports success.
     */
    @CallSuper
    protected open fun preProcess(param: ITaskParam, cancelState: AtomicBoolean): ITaskResult {
        return TaskResult(true)
    }

    /**
     * Main load hook run inside the Task; the default reports success without doing anything.
     */
    protected open fun process(param: ITaskParam, cancelState: AtomicBoolean): ITaskResult {
        return TaskResult(true)
    }

    /**
     * Receives the result that the Task passes to postProcess. After this returns, runProcess
     * marks the form as loaded.
     */
    @CallSuper
    protected open fun postProcess(param: ITaskParam, result: ITaskResult, cancelState: AtomicBoolean) {
    }

    /**
     * Called from onDestroy before super.onDestroy.
     */
    override fun destroyForm() = Unit

    /**
     * openActivity goes through this OneClick wrapper; the FormUtil call uses only the first
     * parameter.
     */
    private val oneClickFormOpen = object : OneClick<ActivityParam>() {
        override fun click(vararg param: ActivityParam) {
            FormUtil.i()?.openActivity(param[0])
        }
    }

    /**
     * Fills in this Activity as the context when the caller left it unset. It always returns
     * false: null input does nothing, and any real opening is handed to FormUtil through the
     * OneClick wrapper.
     */
    override fun openActivity(param: ActivityParam?): Boolean {

        if (param == null) {
            return false
        }

        if (param.context == null) {
            param.context = this
        }

        oneClickFormOpen.invoke(param)

        return false // it's async
    }

    // Вызывается в onResume при первом отображении формы
    override fun displayedPermanently() = Unit
    // Вызывается в onStop
    override fun hiddenPermanently() = Unit

    /**
     * The layout is looked up in FormMap by class. When this returns null, initContentView
     * inflates nothing and the form hooks never run.
     */
    @LayoutRes
    protected open fun getViewId(): Int? {
        return FormMap.i().getFormId(javaClass)
    }

    /**
     * Applied with force by applyTheme, so this style overrides theme attributes already set.
     */
    protected open fun getThemeId() = R.style.AppThemeRoot

    protected fun bindView() = Unit

    /**
     * Goes to the template title when a template exists, otherwise to the standard Activity title.
     */
    override fun setTitle(titleId: Int) {
        widgetTemplate?.setTitle(titleId) ?: run {
            super.setTitle(titleId)
        }
    }

    override fun setTitle(title: CharSequence) {
        widgetTemplate?.setTitle(title) ?: run {
            super.setTitle(title)
        }
    }

    /**
     * Hides the subtitle view when the resource text is empty. Returns false when there is no
     * template or the template has no subtitle view.
     */
    fun setSubTitle(@StringRes titleId: Int): Boolean {
        widgetTemplate?.findViewById<TextView>(R.id.txt_toolbar_sub_title)?.let {
            it.setText(titleId)
            it.visibility = if (TextUtils.isEmpty(it.text)) View.GONE else View.VISIBLE
            return true
        }

        return false
    }

    /**
     * Same as the resource version: empty text sets the view to GONE, and a missing template or
     * view returns false.
     */
    fun setSubTitle(title: CharSequence): Boolean {
        widgetTemplate?.findViewById<TextView>(R.id.txt_toolbar_sub_title)?.let {
            it.text = title
            it.visibility = if (TextUtils.isEmpty(it.text)) View.GONE else View.VISIBLE
            return true
        }

        return false
    }

    fun setTitleBig(titleId: Int, descId: Int) {
        widgetTemplate?.setTitleBig(titleId, descId)
    }

    fun setTitleBig(title: CharSequence, desc: CharSequence) {
        widgetTemplate?.setTitleBig(title, desc)
    }

    /**
     * Makes the template toolbar the support action bar and turns off its own title, so titles
     * appear only through the template.
     */
    protected fun initToolbar() {
        widgetTemplate?.getToolbar()?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * Called on create, on restart and on the first resume after each start, so the theme style is
     * re-forced each time.
     */
    protected fun applyTheme() {
        theme.applyStyle(getThemeId(), true)
    }

    /**
     * Returns true when a launcher MAIN intent has started this Activity while it is not the task
     * root. The form then closes 500 ms later and onCreate stops setting it up.
     */
    private fun isAlreadyRunClosing(): Boolean {
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action == Intent.ACTION_MAIN) {

                // повторный запуск из лаунчера поверх уже открытого приложения - закрываем эту форму
                Handler().postDelayed({
                    // The delayed close is posted through runOnUiThread, so close always runs on
                    // the main thread.
                    runOnUiThread {
                        close()
                    }
                }, 500)

                return true
            }
        }
        return false
    }

    /**
     * Re-forces the theme style when the Activity returns from being stopped.
     */
    override fun onRestart() {
        super.onRestart()
        applyTheme()
    }

    override fun isValid(type: Int): Boolean {
        return true
    }

    protected fun isUseFullScreen() = true

    protected open fun getWaiteView() = R.layout.alert_wait

    protected fun getDevTypeSelected(): DeviceType? {
        return DevHolderManager.i().getCurrentType()
    }

    /**
     * Shows a wait layout at once, inflates the real layout off the main thread, then runs setup
     * in order: content, template, toolbar, title, initForm, and finally the load task or the
     * loaded flag.
     */
    protected fun initContentView(savedInstanceState: Bundle?) {
        getViewId()?.let { id ->
            applyTheme()

            // сначала покажем вьюшку ожидания, она будет затерта при установке контента формы
            getContentView()?.let {
                if (it is ViewGroup) {
                    // Inflated into the content frame; setContentView in the callback replaces it.
                    layoutInflater.inflate(R.layout.alert_wait, it)
                }
            }

            val viewStub = AsyncLayoutInflater(this)
            // AsyncLayoutInflater delivers the view on the main thread. The null parent means the
            // layout's root layout params are not resolved against a container.
            viewStub.inflate(id, null, AsyncLayoutInflater.OnInflateFinishedListener { view, _, _ ->
                setContentView(view)

                getContentView()?.let {
                    // Only a view with id widget_template in the inflated layout becomes the
                    // template; if none exists, the template stays null.
                    widgetTemplate = findVById(R.id.widget_template)
                    bindView()
                }

                initToolbar()
                initTitle()

                initForm(savedInstanceState)

                // Subclasses that return true from isRunLoad get their load hooks run with an
                // empty parameter. Otherwise the form is marked loaded at once and FormUtil is
                // notified.
                if (isRunLoad()) {
                    runProcess(object : ITaskParam {})
                } else {
                    // Setting the flag here means a later runProcess call skips its own
                    // notifyActivityLoaded, because getAndSet will already return true.
                    formLoaded.lazySet(true)
                    FormUtil.i()?.notifyActivityLoaded()
                }
            })
        }
    }

    protected open fun isRunLoad() = false

    private fun reInit(savedInstanceState: Bundle?) {

        if (isUseFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        applyTheme()

        // сначала покажем вьюшку ожидания, она будет затерта при установке контента формы
        getContentView()?.let {
            if (it is ViewGroup) {
                layoutInflater.inflate(getWaiteView(), it)
            }
        }

        AsyncTaskManager.start(this, object : Task() {
            override fun process(cancelState: AtomicBoolean): ITaskResult {
                // Ждем инициализации сервиса
                val isSuccess = SrvFab.i().waitInit(this@ActivityBase)
                return TaskResult(isSuccess)
            }

            override fun postProcess(result: ITaskResult, cancelState: AtomicBoolean) {
                val r = result as TaskResult

                if (!r.getSuccess()) {
                    displayError(null, R.string.msg_error_load_data, r.getException() as Exception?)
                } else if (!cancelState.get()) {
                    initContentView(savedInstanceState)
                }
            }
        })
    }

    protected fun initView(savedInstanceState: Bundle?) {
        initContentView(savedInstanceState)
    }

    /**
     * Order matters: the relaunch check and the SKIP_FORM_INIT exit come before any window setup.
     * The no-title feature must be requested before initView, which adds content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isAlreadyRunClosing()) {
            return
        }

        // FormUtil is initialized by the first form created in the process; later forms skip this
        // step.
        if (FormUtil.isInit().not()) {
            FormUtil.init(application)
        }

        // если есть этот параметр, то совсем мы не поднимаемся
        if (savedInstanceState != null && savedInstanceState.getBoolean(SKIP_FORM_INIT, false)) {
            return
        }

        setOrientation()

        if (isUseFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        initView(savedInstanceState)
    }

    protected fun setOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Wraps the three subclass hooks in a Task started through AsyncTaskManager, passing the same
     * param to each hook.
     */
    protected fun runProcess(param: ITaskParam) {
        AsyncTaskManager.start(this, object : Task(param) {
            override fun preProcess(cancelState: AtomicBoolean): ITaskResult {
                return this@ActivityBase.preProcess(param, cancelState)
            }

            override fun process(cancelState: AtomicBoolean): ITaskResult {
                return this@ActivityBase.process(param, cancelState)
            }

            override fun postProcess(result: ITaskResult, cancelState: AtomicBoolean) {
                this@ActivityBase.postProcess(param, result, cancelState)

                // отмечаем, что активити запустилось и загрузка его УЖЕ НЕ идет
                if (formLoaded.getAndSet(true).not()) {
                    FormUtil.i()?.notifyActivityLoaded()
                }
            }
        })
    }

    /**
     * destroyForm runs before super.onDestroy, while the Activity is still in its pre-destroy
     * state.
     */
    @CallSuper
    override fun onDestroy() {
        destroyForm()

        super.onDestroy()
    }

    override fun fillNextFormIntent(it: Intent?, param: ActivityParam?) = Unit

    /**
     * Both flags are reset in onStop. So displayedPermanently fires on the first onResume after
     * each start, not on a resume that follows only a pause.
     */
    private var displayedInvoke = false
    private var displayedVisible = false

    override fun onResume() {
        super.onResume()

        if (displayedVisible.not() && displayedInvoke.not()) {
            displayedInvoke = true
            displayedVisible = true

            applyTheme()

            displayedPermanently()
        }
    }

    override fun stop(): Boolean {
        return false
    }

    /**
     * Resets the first-display flags, cancels the toast and the long-process dialog, then calls
     * the hiddenPermanently hook before super.onStop.
     */
    override fun onStop() {
        displayedInvoke = false
        displayedVisible = false

        hideMessage()

        Alert.cancelLongProcessDialog()

        hiddenPermanently()

        super.onStop()
    }

    /**
     * Forwards permission results to FormUtil and, when the current GPS provider is
     * GPSProviderImpl, to that provider.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        FormUtil.i()?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val provider = GPSHolder.getProvider()
        if (provider is GPSProviderImpl) {
            provider.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Only the GPS provider receives the result, and the result Intent is not passed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val provider = GPSHolder.getProvider()
        if (provider is GPSProviderImpl) {
            provider.onActivityResult(requestCode, resultCode)
        }
    }

    /**
     * The !! throws if the content view is not found.
     */
    override fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(getContentView()!!.windowToken, 0)
    }

    /**
     * Start arguments are read from the Bundle stored under "PARAM"; getParamFormStart reads
     * "PARAM_FORM" in the same way. Both return null when the extra is absent.
     */
    protected fun getParamStart(): Bundle? {
        if (intent.hasExtra("PARAM")) {
            return intent.getBundleExtra("PARAM")
        }

        return null
    }

    protected fun getParamFormStart(): Bundle? {
        if (intent.hasExtra("PARAM_FORM")) {
            return intent.getBundleExtra("PARAM_FORM")
        }

        return null
    }

    /**
     * Returns null when there is no "PARAM" bundle or no Parcelable under the key.
     */
    protected fun <T : Parcelable> getParamStartParcelable(key: String): T? {
        getParamStart()?.let {
            return it.getParcelable(key)
        }

        return null
    }

    /**
     * On API 21 and later, finishAfterTransition lets a shared-element exit transition run before
     * finishing.
     */
    override fun close() {
        if (Build.VERSION.SDK_INT >= 21) {
            finishAfterTransition()
        } else {
            finish()
        }
    }

    protected fun hideMessage() {
        messageLast?.let {
            it.cancel()
            messageLast = null
        }
    }

    // ------------methods added for convenience-------------------

    // used for getting single setting
    fun getSettingLong(key: String): Long? {
        return FormUtil.i()?.getParamLong(key)
    }

    // used for getting single setting
    fun getSettingInt(key: String): Int? {
        return FormUtil.i()?.getParamInt(key)
    }

    // used for getting single setting
    fun getSettingFloat(key: String): Float? {
        return FormUtil.i()?.getParamFloat(key)
    }

    // used for getting single setting
    fun getSettingBoolean(key: String): Boolean? {
        return FormUtil.i()?.getParamBool(key)
    }

    // used for getting single setting
    fun getSettingString(key: String): String? {
        return FormUtil.i()?.getParamStr(key)
    }

    // used for getting single setting
    fun <T : Serializable> getSettingObj(key: String, clazz: Class<T>): T? {
        return FormUtil.i()?.getParamObj(key, clazz)
    }

    // used for setting single setting
    fun setSettingLong(key: String, value: Long): Long {
        FormUtil.i()?.saveParam(key, value)

        return value
    }

    // used for setting single setting
    fun setSettingInt(key: String, value: Int): Int {
        FormUtil.i()?.saveParam(key, value)

        return value
    }

    // used for setting single setting
    fun setSettingDouble(key: String, value: Double): Double {
        FormUtil.i()?.saveParam(key, value as Serializable)

        return value
    }

    // used for setting single setting
    fun setSettingBoolean(key: String, value: Boolean): Boolean {
        FormUtil.i()?.saveParam(key, value)

        return value
    }

    // used for setting single setting
    fun setSettingString(key: String, value: String): String {
        FormUtil.i()?.saveParam(key, value)

        return value
    }

    // used for setting single setting
    fun setSettingObj(key: String, value: Serializable): Serializable {
        FormUtil.i()?.saveParam(key, value)

        return value
    }

    // used for clearing single setting
    fun clearSetting(key: String) {
        FormUtil.i()?.clearParam(key)
    }

    /**
     * Returns false when there is no template or the item is null; otherwise it returns the
     * template's result.
     */
    fun addToolBarItem(item: View?, position: ToolbarPosition): Boolean {
        return widgetTemplate?.run {
            if (item == null) {
                return@run false
            }

            return@run addToolBarItem(item, position)

        } ?: false
    }

    fun removeToolBarItem(item: View?): Boolean {
        return widgetTemplate?.run {
            if (item == null) {
                return@run false
            }

            return@run removeToolBarItem(item)
        } ?: false
    }

    /**
     * Returns null when there is no template.
     */
    fun createToolBarButton(position: ToolbarPosition, @DrawableRes idImage: Int, @ColorInt color: Int?, event: View.OnClickListener): BadgeButton? {
        return widgetTemplate?.let {
            return it.createToolBarButton(position, idImage, color, event)
        }
    }

    /**
     * On the main thread, uses the template's inline indicator unless useDialog is set or there is
     * no template, in which case it shows the long-process dialog. Off the main thread, it
     * re-posts itself to the UI thread.
     */
    protected fun showWaitProcess(useDialog: Boolean) {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            if (useDialog.not()) {
                widgetTemplate?.let {
                    it.showWaitProcess()
                    return
                }
            }
            Alert.showLongProcessDialog(this)
        } else {
            runOnUiThread {
                showWaitProcess(useDialog)
            }
        }
    }

    /**
     * Closes both kinds of indicator, because showWaitProcess may have used either one.
     */
    protected fun hideWaitProcess() {
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            Alert.cancelLongProcessDialog()
            widgetTemplate?.let {
                it.hideWaitProcess()
            }
        } else {
            runOnUiThread {
                hideWaitProcess()
            }
        }
    }

    protected fun setToolbarBigDrawable(drawable: Drawable?) {
        widgetTemplate?.let {
            it.setToolbarBigDrawable(drawable)
        }
    }

    protected fun setToolbarBigDrawable(drawableKey: String) {
        setToolbarBigDrawable(getDrawableByKey(drawableKey))
    }

    /**
     * Width in pixels of the given Activity's default display, not of this form.
     */
    fun getScreenWidth(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        return size.x
    }

    /**
     * Deletes every entry in the app data directory, which is the parent of the cache directory,
     * except the one named "lib".
     */
    fun clearApplicationData() {
        val cache = application.cacheDir
        val appDir = File(cache.parent)
        if (appDir.exists()) {
            for (s in appDir.list()) {
                if (s != "lib") {
                    deleteDir(File(appDir, s))
                }
            }
        }
    }

    /**
     * Deletes depth first and stops at the first child that fails. A null input returns false; a
     * plain file is deleted directly.
     */
    fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            for (i in dir.list()) {
                if (!deleteDir(File(dir, i))) {
                    return false
                }
            }
        }
        return dir?.delete() ?: false
    }

    /**
     * Returns 0 when the theme attribute has no colour. The TypedArray is recycled even if
     * getColor throws.
     */
    override fun getColorAttr(@AttrRes attr: Int): Int {
        val a = obtainStyledAttributes(intArrayOf(attr))
        try {
            return a.getColor(0, 0)
        } finally {
            a.recycle()
        }
    }

    /**
     * Falls back to the content view when no view is given. Nothing is shown when both views are
     * null or msg is null. The snackbar is posted to the UI thread, so any thread may call this.
     */
    fun displayInfo(view: View?, msg: String?) {
        val v = if (view != null) view else getContentView()
        if (v != null && msg != null) {
            runOnUiThread { Alert.snackInfo(v, msg) }
        }
    }

    /**
     * Shows a warning snackbar like displayInfo does, and also logs whenever a message or an
     * exception is present, even when no view was found.
     */
    override fun displayWarning(view: View?, msg: String?, ex: Exception?) {
        val v = if (view != null) view else getContentView()
        if (v != null && msg != null) {
            runOnUiThread { Alert.snackWarning(v, msg) }
        }

        if (msg != null || ex != null) {
            Log.w(TAG, msg, ex)
        }
    }

    override fun displayWarning(view: View?, @StringRes msgId: Int, ex: Exception?) {
        displayWarning(view, getString(msgId), ex)
    }

    /**
     * Same flow as displayWarning, but uses an error snackbar and error-level logging.
     */
    override fun displayError(view: View?, msg: String?, ex: Exception?) {
        val v = if (view != null) view else getContentView()
        if (v != null && msg != null) {
            runOnUiThread { Alert.snackError(v, msg) }
        }

        if (msg != null || ex != null) {
            Log.e(TAG, msg, ex)
        }
    }

    override fun displayError(view: View?, @StringRes msgId: Int, ex: Exception?) {
        displayError(view, getString(msgId), ex)
    }

    /**
     * Becomes true once the form finishes loading, either right after inflation or after the load
     * task's postProcess; FormUtil is notified once.
     */
    private val formLoaded = AtomicBoolean()

}
