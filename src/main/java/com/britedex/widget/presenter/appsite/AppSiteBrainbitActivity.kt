/*
 * Shows a head diagram of electrode contact quality and offers a Continue button once every known
 * electrode has stayed Normal for more than 5 seconds while a device is connected. The load task's
 * process step calls startElectrodeDetect. That builds one BBElState per recognised resistance
 * channel in bbElStateMap, registers devCallback with every device process, starts detection
 * through SrvFab, and runs elStateUpdUi on the UI thread every 200 ms from a daemon loop.
 * devCallback writes electrode states into the map from the device side, and a reconnect rebuilds
 * the map. stopElectrodeDetect clears both atomics and unregisters the callback; it is run on a
 * background thread from Continue or from destroyForm.
 */
package com.britedex.widget.presenter.appsite

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.button.MaterialButton
import com.britedex.neurosdk.channels.ChannelType
import com.britedex.widget.R
import com.britedex.widget.presenter.ActivityBase
import com.britedex.widget.presenter.ActivityParam
import com.britedex.widget.service.SrvFab
import com.britedex.widget.service.models.DevElState
import com.britedex.widget.service.models.DevErrorType
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.service.processing.DevHolderManager
import com.britedex.widget.task.ITaskParam
import com.britedex.widget.task.ITaskResult
import com.britedex.widget.task.TaskResult
import com.britedex.widget.util.FormUtil
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

@Suppress("unused")
class AppSiteBrainbitActivity : ActivityBase() {
    /**
     * Each state list holds four views filled in initForm; index 0 to 3 is the head position that
     * startElectrodeDetect assigns to channels T3, O1, O2 and T4.
     */
    protected var imgHeadSuccess: MutableList<AppCompatImageView> = arrayListOf()
    protected var imgHeadWarning: MutableList<AppCompatImageView> = arrayListOf()
    protected var imgHeadError: MutableList<AppCompatImageView> = arrayListOf()
    /**
     * Three placeholder views shown by resetView; the state loop never changes them.
     */
    protected var imgHeadEmpty: MutableList<AppCompatImageView> = arrayListOf()

    /**
     * Blink used on the status text; initForm sets it to a 500 ms fade that reverses forever.
     */
    private val textAnim: AlphaAnimation = AlphaAnimation(0f, 1f)
    /**
     * Keyed by channel id and written from the device callback while the UI loop reads it, so
     * iteration over its values is done inside synchronized(bbElStateMap).
     */
    private val bbElStateMap = Collections.synchronizedMap(HashMap<String, BBElState>())

    /**
     * True from startElectrodeDetect until stopElectrodeDetect; the polling loop runs only while
     * it is true.
     */
    private val detectedElState = AtomicBoolean()
    /**
     * Holds the time detection finished starting, or 0 when stopped; the UI tick touches the
     * button and status text only while it is nonzero.
     */
    private val timeElStateMax = AtomicLong()

    private val devCallback = object : IDevCallback {
        override fun electrodeState(dev: DevWrap, state: DevElState) {
            // Ids with no entry, from unknown channels or before the map is built, are ignored.
            val ei = bbElStateMap[state.elId]
            // setState is called only on a change of state, so a new elValue reported with the
            // same state is dropped here.
            if (ei != null && ei.getState() != state.elState) {
                ei.setState(state.elState, state.elValue)
            }
        }

        override fun state(dev: DevWrap, connected: Boolean) {
            if (connected)
                // Each connection clears and rebuilds the map, so every electrode starts again at
                // Detached with a fresh timer.
                startElectrodeDetect()
        }

        override fun error(dev: DevWrap?, msgId: Int?, ex: Exception?, type: DevErrorType) {
        }

        override fun powerValue(dev: DevWrap, level: Int) {
        }
    }

    /**
     * Per-electrode state plus the time it entered that state, guarded by lock because the device
     * callback writes it and the UI loop reads it; it toggles its three head images.
     */
    private inner class BBElState(
        private val imgNormal: AppCompatImageView,
        private val imgHighResistance: AppCompatImageView,
        private val imgDetached: AppCompatImageView,
        val channelId: String
    ) {
        private var elVal: Double? = null
        /**
         * Starting as Detached keeps a new electrode from counting toward the Normal time until
         * the device reports it.
         */
        private var currentState: DevElState.ElState = DevElState.ElState.Detached
        private var timeStartState: Long = System.currentTimeMillis()
        private val lock = ReentrantLock()

        /**
         * tryLock keeps the UI thread from blocking: while setState holds the lock this returns 0,
         * which makes that tick's minimum 0. Example: state entered 6200 ms ago returns 6200.
         */
        fun getTimeSpent(): Long =
            if (lock.tryLock())
                try {
                    (System.currentTimeMillis() - timeStartState)
                } finally {
                    lock.unlock()
                }
            else
                0L

        fun getState(): DevElState.ElState =
            try {
                lock.lock()
                currentState
            } finally {
                lock.unlock()
            }

        fun getElValue(): Double? =
            try {
                lock.lock()
                elVal
            } finally {
                lock.unlock()
            }

        /**
         * The timestamp restarts only on a real change, so repeated reports of the same state keep
         * accumulating time. Example: Normal at 1000 ms and Normal again at 4000 ms keeps 1000 as
         * the start.
         */
        fun setState(state: DevElState.ElState, elValCurrent: Double?) {
            try {
                lock.lock()
                if (currentState != state) {
                    currentState = state
                    timeStartState = System.currentTimeMillis()
                }
                this.elVal = elValCurrent
            } finally {
                lock.unlock()
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the head layout in place.
         */
        private fun setImgVisible(img: AppCompatImageView?, visible: Boolean) {
            img?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }

        fun setVisibleNormal(visible: Boolean) {
            setImgVisible(imgNormal, visible)
        }

        fun setVisibleHighResistance(visible: Boolean) {
            setImgVisible(imgHighResistance, visible)
        }

        fun setVisibleDetached(visible: Boolean) {
            setImgVisible(imgDetached, visible)
        }
    }


    /**
     * Blue detail theme for CALLIBRI, orange for every other device type.
     */
    override fun getThemeId(): Int {
        return if (getDevTypeSelected() == DeviceType.CALLIBRI)
            R.style.AppThemeBlueDetailDark
        else
            R.style.AppThemeOrangeDetailDark
    }

    /**
     * The image lists must be filled here before resetView and before startElectrodeDetect indexes
     * them by position.
     */
    override fun initForm(savedInstanceState: Bundle?) {
        super.initForm(savedInstanceState)

        // Keeps the screen on while electrodes are being placed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        imgHeadSuccess.clear()
        imgHeadSuccess.addAll(
            arrayListOf(
                findViewById(R.id.img_head_s1),
                findViewById(R.id.img_head_s2),
                findViewById(R.id.img_head_s3),
                findViewById(R.id.img_head_s4)
            )
        )

        imgHeadWarning.clear()
        imgHeadWarning.addAll(
            arrayListOf(
                findViewById(R.id.img_head_w1),
                findViewById(R.id.img_head_w2),
                findViewById(R.id.img_head_w3),
                findViewById(R.id.img_head_w4)
            )
        )

        imgHeadError.clear()
        imgHeadError.addAll(
            arrayListOf(
                findViewById(R.id.img_head_e1),
                findViewById(R.id.img_head_e2),
                findViewById(R.id.img_head_e3),
                findViewById(R.id.img_head_e4)
            )
        )

        imgHeadEmpty.clear()
        imgHeadEmpty.addAll(
            arrayListOf(
                findViewById(R.id.img_head_empty),
                findViewById(R.id.img_head_empty_2),
                findViewById(R.id.img_head_empty_3)
            )
        )

        resetView()

        // Sets up the blink that elStateUpdUi starts on the status text.
        textAnim.duration = 500
        textAnim.startOffset = 20
        textAnim.repeatMode = Animation.REVERSE
        textAnim.repeatCount = Animation.INFINITE

        findViewById<MaterialButton>(R.id.btn_app_site_continue).setOnClickListener {
            openNext()
        }
    }

    /**
     * Shows the wait indicator for the load task; postProcess hides it.
     */
    override fun preProcess(param: ITaskParam, cancelState: AtomicBoolean): ITaskResult {
        showWaitProcess(true)
        return super.preProcess(param, cancelState)
    }

    override fun process(param: ITaskParam, cancelState: AtomicBoolean): ITaskResult {
        // Starts detection from the load task and always reports success.
        startElectrodeDetect()
        return TaskResult(true)
    }

    private fun openNext() {
        // Disabled so a second tap cannot open the next activity again before close.
        findViewById<MaterialButton>(R.id.btn_app_site_continue).isEnabled = false

        // Stopping runs on a daemon thread so opening the next activity and closing do not wait on
        // SrvFab.
        thread(start = true, isDaemon = true) {
            stopElectrodeDetect()
        }

        // The next activity comes from the start parameter PARAM_FORM_NEXT; if it is absent, the
        // activity only closes.
        getParamStartParcelable<ActivityParam>("PARAM_FORM_NEXT")?.let { param ->
            FormUtil.i()?.openActivity(param)
        }
        close()
    }

    override fun destroyForm() {
        super.destroyForm()
        // Leaving without Continue stops the detection as well.
        if (detectedElState.get()) {
            // Checks the flag so a stop is started here only while detection is marked running.
            thread(start = true, isDaemon = true) {
                stopElectrodeDetect()
            }
        }
    }

    override fun postProcess(param: ITaskParam, result: ITaskResult, cancelState: AtomicBoolean) {
        hideWaitProcess()
        super.postProcess(param, result, cancelState)
    }

    override fun isRunLoad(): Boolean = true

    private fun setImgArrVisible(imgLst: List<AppCompatImageView>, visible: Boolean) {
        imgLst.forEach { it.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE) }
    }

    /**
     * Initial look: only the empty heads are shown, the status text is hidden and not blinking,
     * and Continue is gone but enabled for later.
     */
    private fun resetView() {
        setImgArrVisible(imgHeadSuccess, false)
        setImgArrVisible(imgHeadWarning, false)
        setImgArrVisible(imgHeadError, false)
        setImgArrVisible(imgHeadEmpty, true)

        findViewById<TextView>(R.id.txt_app_site_el_attached).let {
            it.clearAnimation()
            it.visibility = View.INVISIBLE
        }

        findViewById<MaterialButton>(R.id.btn_app_site_continue).let {
            it.visibility = View.GONE
            it.isEnabled = true
        }

        findViewById<TextView>(R.id.txt_app_site_el_conn).let {
            it.setText(R.string.txt_electrode_connection)
        }
    }

    private fun startElectrodeDetect() {
        // Cleared first so a reconnect drops the previous electrodes.
        bbElStateMap.clear()
        val lstChDesc = DevHolderManager.i().getChannelDesc(ChannelType.Resistance)
        // Without resistance channels the method returns before setting the flag, starting the
        // loop, registering callbacks or starting detection.
        if (lstChDesc.isEmpty()) {
            return
        }

        lstChDesc.forEach { desc ->
            val channelId = desc.channelId
            // Only T3, O1, O2 and T4 get an entry; null ids and other names are skipped.
            val ei = if (channelId != null) when (channelId) {
                "T3" -> BBElState(
                    imgHeadSuccess[0],
                    imgHeadWarning[0],
                    imgHeadError[0],
                    channelId
                )
                "O1" -> BBElState(
                    imgHeadSuccess[1],
                    imgHeadWarning[1],
                    imgHeadError[1],
                    channelId
                )
                "O2" -> BBElState(
                    imgHeadSuccess[2],
                    imgHeadWarning[2],
                    imgHeadError[2],
                    channelId
                )
                "T4" -> BBElState(
                    imgHeadSuccess[3],
                    imgHeadWarning[3],
                    imgHeadError[3],
                    channelId
                )
                else -> null
            } else null
            // A duplicate channel id replaces the earlier entry.
            ei?.let { bbElStateMap[it.channelId] = it }
        }

        // Set before the thread starts, so the loop's first check sees true.
        detectedElState.lazySet(true)

        // runOnUiThreadWait waits for each tick on the UI thread before the 200 ms sleep; the loop
        // ends when the flag is false or the thread is interrupted.
        thread(isDaemon = true, start = true) {
            try {
                while (!Thread.currentThread().isInterrupted && detectedElState.get()) {
                    FormUtil.i()?.runOnUiThreadWait(elStateUpdUi)
                    Thread.sleep(200)
                }
            } catch (ignore: InterruptedException) {
            } finally {
                Log.v(TAG, "threadDetect [STOP]")
            }
        }

        val context = this
        // Registers devCallback with every device process known to SrvFab.
        SrvFab.i().getDevProcessList(context).forEach {
            SrvFab.i().addDevProcessCb(context, it.adr, devCallback)
        }

        SrvFab.i().startElectrodeDetect(context)
        // Stamped last, after callbacks and detection are started. A nonzero stamp lets the UI tick
        // show the button and status text.
        timeElStateMax.lazySet(System.currentTimeMillis())
    }

    /**
     * Runs on the UI thread: it first matches each electrode's images to its state, then decides
     * on the button and status text.
     */
    private val elStateUpdUi = Runnable {
        // The callback thread refills the map on reconnect, so it is copied under its lock.
        synchronized(bbElStateMap) { bbElStateMap.values.toList() }.forEach {
            // Each electrode shows exactly one of its three images.
            when (it.getState()) {
                DevElState.ElState.Detached -> {
                    it.setVisibleNormal(false)
                    it.setVisibleHighResistance(false)
                    it.setVisibleDetached(true)
                }
                DevElState.ElState.Normal -> {
                    it.setVisibleNormal(true)
                    it.setVisibleHighResistance(false)
                    it.setVisibleDetached(false)
                }
                DevElState.ElState.HighResistance -> {
                    it.setVisibleNormal(false)
                    it.setVisibleHighResistance(true)
                    it.setVisibleDetached(false)
                }
            }
        }

        //Electrode connected
        val devIsConnected = SrvFab.i().isDevConnected(this)
        // Milliseconds every electrode has stayed Normal; 0 while one is not or none is known.
        val minTimeState = synchronized(bbElStateMap) {
            // Example: T3 Normal for 6000 ms, O1 for 5200, O2 for 7000 and T4 for 5100 gives 5100;
            // if O2 is HighResistance the result is 0.
            bbElStateMap.values.minOfOrNull { if (it.getState() == DevElState.ElState.Normal) it.getTimeSpent() else 0L }
        } ?: 0L
        // While the stamp is 0 the button and text keep whatever they last showed.
        if (timeElStateMax.get() > 0L) {
            // Continue appears only after all electrodes were Normal for more than 5000 ms and
            // while a device is connected.
            if (minTimeState > MIN_TIME_NORMAL_STATE_MS && devIsConnected) {
                findViewById<MaterialButton>(R.id.btn_app_site_continue).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txt_app_site_el_attached).clearAnimation()
                findViewById<TextView>(R.id.txt_app_site_el_attached).visibility = View.INVISIBLE
            } else {
                findViewById<MaterialButton>(R.id.btn_app_site_continue).visibility = View.GONE
                if (devIsConnected) {
                    // The blink is restarted only when the text was hidden, so a running blink is
                    // not reset every 200 ms.
                    if (findViewById<TextView>(R.id.txt_app_site_el_attached).visibility != View.VISIBLE) {
                        findViewById<TextView>(R.id.txt_app_site_el_attached).clearAnimation()
                        findViewById<TextView>(R.id.txt_app_site_el_attached).startAnimation(
                            textAnim
                        )
                    }
                    findViewById<TextView>(R.id.txt_app_site_el_attached).visibility =
                        View.VISIBLE
                    // Connected but not yet stable: the blinking text shows
                    // txt_electrode_attached.
                    findViewById<TextView>(R.id.txt_app_site_el_attached).setText(R.string.txt_electrode_attached)
                } else if (devIsConnected.not()) {
                    // No device connected: the same blinking text shows title_search_dev_on
                    // instead.
                    if (findViewById<TextView>(R.id.txt_app_site_el_attached).visibility != View.VISIBLE) {
                        findViewById<TextView>(R.id.txt_app_site_el_attached).clearAnimation()
                        findViewById<TextView>(R.id.txt_app_site_el_attached).startAnimation(
                            textAnim
                        )
                    }
                    findViewById<TextView>(R.id.txt_app_site_el_attached).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.txt_app_site_el_attached).setText(R.string.title_search_dev_on)
                }
            }
        }
    }

    /**
     * Zeroing the stamp first stops the UI tick from changing the button, and clearing the flag
     * ends the loop. Then detection is stopped and the callback is removed from every device
     * process. The map is left as it is.
     */
    private fun stopElectrodeDetect() {
        timeElStateMax.lazySet(0L)
        detectedElState.lazySet(false)
        val context = this
        SrvFab.i().stopElectrodeDetect(context)
        SrvFab.i().getDevProcessList(context).forEach {
            SrvFab.i().removeProcessDevCb(context, it.adr, devCallback)
        }
    }

    /**
     * Compared strictly, so exactly 5000 ms of Normal is not enough.
     */
    private val MIN_TIME_NORMAL_STATE_MS = 5 * 1000L

    @Suppress("unused")
    private val MIN_TIME_ANY_NORMAL_STATE_MS = 15 * 1000L
}
