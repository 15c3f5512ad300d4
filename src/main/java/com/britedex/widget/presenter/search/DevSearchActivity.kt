/*
 * Runs the device search screen. It registers a DevHolderManager callback, switches the UI between
 * a scanning state and a result state, and opens the next screen once a device reports a
 * successful connection or demo is chosen. Scan-state events route to processScanning or
 * processReadyScan. Selecting a device arms a connect watchdog that restarts the scan if no
 * selection-state event arrives in time. A separate 60-second watchdog stops a scan that never
 * reports its end. Both watchdogs are posted on a main-looper handler and are cancelled in
 * destroyForm, and the callback is removed in both destroyForm and openNext.
 */
package com.britedex.widget.presenter.search

import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.britedex.widget.R
import com.britedex.widget.engine.WidgetEngine
import com.britedex.widget.indicator.RingProgressView
import com.britedex.widget.presenter.ActivityBase
import com.britedex.widget.presenter.ActivityParam
import com.britedex.widget.presenter.ActivityType
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.DeviceType
import com.britedex.widget.service.processing.DevHolderManager
import com.britedex.widget.task.ITaskParam
import com.britedex.widget.task.ITaskResult
import com.britedex.widget.util.FormUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class DevSearchActivity : ActivityBase() {

	/**
	 * Alpha pulse for the "current process" title, configured in initForm and started by
	 * setVisibleTxtDevSearchTitleOn.
	 */
	private val textAnim = AlphaAnimation(0f, 1f)
	private var devSearchCb: DevHolderManager.DevSearchCallback? = null
	/**
	 * Written from worker threads (the scan-end thread and process) and read on the UI thread.
	 * Null means no list has been fetched yet.
	 */
	var devLst: Collection<DevWrap>? = null

	private var handler: Handler? = null
	/**
	 * Fallback posted by processScanning: if the scan is still running when this fires, it is
	 * stopped.
	 */
	private val scanDetector: Runnable = object: Runnable {
		override fun run() {
			if(DevHolderManager.i().isScanning())
				DevHolderManager.i().stopScan()
		}
	}

	/**
	 * Posted by runConnectedDetector. If the connection does not report its state before the
	 * timeout, the scan is restarted on the UI thread through FormUtil.
	 */
	private val connectDetector: Runnable = object: Runnable {
		override fun run() {
			FormUtil.i()?.runOnUiThread(object: Runnable {
				override fun run() {
					startScan()
				}
			})
		}
	}

	/**
	 * Идентификатор текущей темы/стиля
	 */
	override fun getThemeId(): Int {
		// Callibri gets the blue theme; every other device type gets the orange one.
		return if(getDevTypeSelected() == DeviceType.CALLIBRI)
			R.style.AppThemeBlueDetailDark
		else
			R.style.AppThemeOrangeDetailDark
	}

	override fun initForm(savedInstanceState: Bundle?) {
		super.initForm(savedInstanceState)

		// Keeps the display awake while scanning and connecting run.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		// подчёркнутый текст перехода в демо-режим
		findViewById<TextView>(R.id.txt_dev_search_demo).paintFlags = findViewById<TextView>(R.id.txt_dev_search_demo).paintFlags or Paint.UNDERLINE_TEXT_FLAG
		showWaitProcess(false)
		textAnim.duration = 500
		textAnim.startOffset = 20
		// With REVERSE and INFINITE the alpha goes 0→1 over 500 ms, then 1→0, and repeats; only
		// the first run is delayed by 20 ms.
		textAnim.repeatMode = Animation.REVERSE
		textAnim.repeatCount = Animation.INFINITE

		// Main-looper handler, so both watchdogs run on the UI thread.
		handler = Handler(Looper.getMainLooper())

		devSearchCb = object: DevHolderManager.DevSearchCallback {
			override fun scanState(scanState: Boolean) {
				if(scanState)
					processScanning()
				else {
					// The found list is fetched off the UI thread, then processReadyScan is run
					// back on the UI thread.
					thread(start = true, isDaemon = true) {
						devLst = DevHolderManager.i().getDevFoundedList(true, true)
						runOnUiThread(object: Runnable {
							override fun run() {
								processReadyScan()
							}
						})
					}
				}
			}

			override fun deviceSelected(device: DevWrap) {
				// The watchdog is armed before selection starts. If selectDevProcess reports its
				// state synchronously, deviceSelectedState then cancels the watchdog rather than
				// leaving it pending.
				runConnectedDetector()
				DevHolderManager.i().selectDevProcess(device.address)
			}

			override fun deviceSelectedState(device: DevWrap, procState: Boolean) {
				cancelConnectedDetector()
				// A failed connection only cancels the watchdog and hides the title; the screen
				// stays so another device can be chosen.
				if(procState)
					openNext(false)
			}
		}

		// Shows the scanning state and arms the scan watchdog before the callback is registered.
		processScanning()

		DevHolderManager.i().addCallback(devSearchCb!!)

		// обработчики кнопок
		findViewById<MaterialButton>(R.id.btn_dev_search_repeat).setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View) {
				startScan()
			}
		})

		findViewById<TextView>(R.id.txt_dev_search_demo).setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View) {
				openNext(true)
			}
		})
	}

	/**
	 * Refreshes devLst on the task thread so postProcess can decide between a rescan and showing
	 * results.
	 */
	override fun process(param: ITaskParam, cancelState: AtomicBoolean): ITaskResult {
		// получим список найденных устройств заданного типа
		devLst = DevHolderManager.i().getDevFoundedList(true, true)
		// основной процесс
		return super.process(param, cancelState)
	}

	override fun postProcess(param: ITaskParam, result: ITaskResult, cancelState: AtomicBoolean) {
		super.postProcess(param, result, cancelState)

		if(DevHolderManager.i().isScanning())
			processScanning()
		else {
			// найденные устройства: пустой список - повторяем сканирование
			val emptyList = devLst != null && devLst!!.isEmpty()
			if(emptyList)
				startScan()
			else
				processReadyScan()
		}
	}

	override fun destroyForm() {
		super.destroyForm()
		// Cancels both watchdogs so neither fires on a destroyed screen.
		cancelScanDetector()
		cancelConnectedDetector()
		if(devSearchCb != null)
			DevHolderManager.i().removeCallback(devSearchCb!!)

	}

	/**
	 * Отобразить/скрыть название текущего процесса подключения/инициализации
	 * @param visible
	 * @param animateIfExist
	 */
	private fun setVisibleTxtDevSearchTitleOn(visible: Boolean, animateIfExist: Boolean = false) {
		if(visible) {
			// The pulse is restarted only when the title was hidden and animation was requested,
			// so repeated calls while it is visible leave the running animation alone.
			if(animateIfExist && findViewById<TextView>(R.id.txt_dev_search_title_on).visibility != View.VISIBLE) {
				findViewById<TextView>(R.id.txt_dev_search_title_on).clearAnimation()
				findViewById<TextView>(R.id.txt_dev_search_title_on).startAnimation(textAnim)
			}
			findViewById<TextView>(R.id.txt_dev_search_title_on).visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.txt_dev_search_title_on).clearAnimation()
			findViewById<TextView>(R.id.txt_dev_search_title_on).visibility = View.GONE
		}
	}

	/**
	 * В процессе сканирования
	 */
	fun processScanning() {
		runOnUiThread(object: Runnable {
			override fun run() {
				findViewById<TextView>(R.id.txt_dev_search_result).visibility = View.GONE
				findViewById<MaterialButton>(R.id.btn_dev_search_repeat).visibility = View.GONE
				findViewById<TextView>(R.id.txt_dev_search_demo).visibility = View.GONE
				// находится в процессе сканирования
				findViewById<RingProgressView>(R.id.pb_dev_search).setIndeterminate(true)
				// текущий процесс подключения
				setVisibleTxtDevSearchTitleOn(true, false)
				// заголовок описания текущего процесса подключения
				findViewById<TextView>(R.id.txt_dev_search_title).setText(R.string.title_dev_search_process)
				// текущий процесс
				findViewById<TextView>(R.id.txt_dev_search_title_on).setText(R.string.title_search_dev_on)
				// скрыть индикатор выполнения процесса общего
				hideWaitProcess()
				// аварийный выход по таймеру, если не сработал callback
				runScanDetector()
			}
		})
	}

	/**
	 * Готовность/выход из процесса сканирования.
	 */
	fun processReadyScan() {
		// отменим аварийный выход по таймеру
		cancelScanDetector()
		// скрыть индикатор выполнения процесса общего
		hideWaitProcess()
		// Progress and the watchdog are already cleared, so a closing screen can exit here without
		// touching views.
		if(isFinishing || isDestroyed)
			return
		// сканирование завершено
		findViewById<RingProgressView>(R.id.pb_dev_search).setIndeterminate(false)
		findViewById<RingProgressView>(R.id.pb_dev_search).progress = 100f
		// если нет устройств, то заменим заголовки и покажем кнопку повторного поиска
		// найденные устройства
		findViewById<TextView>(R.id.txt_dev_search_result).visibility = View.VISIBLE
		// Null or empty both count as no devices. For example, an empty list selects the fail
		// texts, shows the repeat button, and shows the demo link only if isDemoMode is true.
		val nonDevices = devLst == null || devLst!!.isEmpty()
		// результат найдено/не найдено
		findViewById<TextView>(R.id.txt_dev_search_result).setText(if(nonDevices) R.string.title_dev_search_fail else R.string.title_dev_search_ok)
		// описание текущего процесс подключения
		findViewById<TextView>(R.id.txt_dev_search_title).setText(if (nonDevices) R.string.title_dev_search_fail_desc else R.string.title_dev_search_preparing)
		// текущий процесс
		findViewById<TextView>(R.id.txt_dev_search_title_on).setText(if(nonDevices) R.string.title_search_dev_on else R.string.title_dev_search_connecting)
		// кнопка повторного поиска
		findViewById<MaterialButton>(R.id.btn_dev_search_repeat).visibility = if(nonDevices) View.VISIBLE else View.GONE
		// The demo link appears only when nothing was found and the next form's parameter has
		// demoMode set.
		findViewById<TextView>(R.id.txt_dev_search_demo).visibility = if(nonDevices && isDemoMode()) View.VISIBLE else View.GONE
		// скрыть название текущего процесса
		setVisibleTxtDevSearchTitleOn(false, false)
		// отобразить список найденных устройств
		DevHolderManager.i().displayDevList(false)
	}

	/**
	 * Проконтролируем длительность сканирования. В идеале сработать должен callback
	 */
	private fun runScanDetector() {
		if(handler != null)
			// 60 × 1000 = 60000 ms scan limit.
			handler!!.postDelayed(scanDetector, (60 * 1000).toLong())
	}

	/**
	 * Отменим контроль времени сканирования
	 */
	private fun cancelScanDetector() {
		if(handler != null)
			handler!!.removeCallbacks(scanDetector)
	}

	/**
	 * Проконтролируем длительность процесса подключения.
	 */
	fun runConnectedDetector() {
		setVisibleTxtDevSearchTitleOn(true, true)
		if(handler != null)
			// The connect limit is 15000 ms for Callibri and 30000 ms for other types.
			handler!!.postDelayed(connectDetector, (if(getDevTypeSelected() == DeviceType.CALLIBRI) 15000 else 30000).toLong())
	}

	/**
	 * Отменим контроль времени процесса подключения
	 */
	fun cancelConnectedDetector() {
        // Hiding the title also clears its pulse animation.
        setVisibleTxtDevSearchTitleOn(false, false)
		if(handler != null)
			handler!!.removeCallbacks(connectDetector)
	}

	/**
	 * Запуск сканирования
	 */
	fun startScan() {
		// Runs on a daemon thread: current devices are cleared, then after a 150 ms pause the scan
		// is requested. On success the repeat button and demo link are hidden on the UI thread; on
		// failure an error message is shown.
		thread(start = true, isDaemon = true) {
			// очистка текущего списка подключенных устройств
			WidgetEngine.clearCurrentDevs()
			Thread.sleep(150);
			if(!DevHolderManager.i().startScan(true))
				displayError(null, R.string.msg_error_dev_scan_start, null)
			else {
				runOnUiThread(object: Runnable {
					override fun run() {
						findViewById<MaterialButton>(R.id.btn_dev_search_repeat).visibility = View.GONE
						findViewById<TextView>(R.id.txt_dev_search_demo).visibility = View.GONE
					}
				})
			}
		}
	}

	/**
	 * Режим демо
	 */
	private fun isDemoMode(): Boolean {
        // Reads the demo flag from the next form's parameter stored under PARAM_FORM_NEXT, and
        // returns false when that parameter is absent.
        val paramNext = getParamStartParcelable("PARAM_FORM_NEXT") as ActivityParamDevSearch?
		return paramNext != null && paramNext.demoMode
	}

	/**
	 * Открыть следующую форму
	 * @param demoMode
	 */
	fun openNext(demoMode: Boolean) {
		// The callback is removed first so no further scan or selection events reach this closing
		// screen.
		if(devSearchCb != null)
			DevHolderManager.i().removeCallback(devSearchCb!!)
		// параметры следующей формы
        val nextParam = getParamStartParcelable("PARAM_FORM_NEXT") as ActivityParam?
		if(getDevTypeSelected() == DeviceType.BRAINBIT && !demoMode) {
			// переходим на сайт с приложением
			val activityParam = ActivityParam(ActivityType.APP_SITE_BB, false, false)

			// For BrainBit outside demo mode, the app-site screen opens instead, carrying the next
			// form's parameter and DEMO_MODE = false.
			activityParam.bundle = Bundle()
			activityParam.bundle?.putParcelable("PARAM_FORM_NEXT", nextParam)
			activityParam.bundle?.putBoolean("DEMO_MODE", false)
			FormUtil.i()?.openActivity(activityParam)
		} else if(nextParam != null) {
			// открываем следующую
			val extras = Bundle()
			// Otherwise the next form opens with the chosen demo flag. If there is no next
			// parameter, nothing opens, but the screen still closes below.
			extras.putBoolean("DEMO_MODE", demoMode)
			FormUtil.i()?.openActivity(nextParam, extras)
		}
		close()
	}

	override fun isRunLoad(): Boolean {
		return true
	}
}
