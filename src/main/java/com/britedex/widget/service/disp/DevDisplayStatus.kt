/*
 * Keeps one on-screen device status panel in step with a set of user device configs. Each
 * registered DevConf gets devCallback in its devUserCallbacks, so connection and battery changes
 * for that device redraw the panel. Activity create, load and start events from FormUtil also
 * redraw it, so a newly shown screen gets the current state. The panel is found anew through
 * FormUtil on each update and drawn on the UI thread. Subclasses supply getDevWrap, which maps a
 * config to its live device. setUserDev and addUserDev change the tracked set under a fair lock.
 */
package com.britedex.widget.service.disp

import android.animation.ArgbEvaluator
import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.britedex.widget.R
import com.britedex.widget.indicator.DevStateView
import com.britedex.widget.service.conf.DevConf
import com.britedex.widget.service.models.DevElState
import com.britedex.widget.service.models.DevErrorType
import com.britedex.widget.service.models.DevWrap
import com.britedex.widget.service.models.IDevCallback
import com.britedex.widget.util.FormUtil

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * Отображение статусов устройств, через дочерние реализации можно по разному устанавливать
 * информацию какие устройства отслеживать [DevDisplayStatus.setUserDev]
 */
abstract class DevDisplayStatus {
  /**
   * Tracked configs; every entry also carries devCallback in its devUserCallbacks.
   */
  private val userDevLst = Collections.synchronizedCollection(ArrayList<DevConf>())
  /**
   * Nothing in this class changes it, so the panel stays allowed to show.
   */
  private val allowDispDevStatus = AtomicBoolean(true)
  private val colorBatNormal = Color.parseColor("#00DE00")
  private val colorBatLowFrom = Color.parseColor("#FF0000")
  private val colorBatLowTo = Color.parseColor("#FF6C00")
  /**
   * At or below this charge the bar colour is blended between the two low-charge colours.
   */
  private val minBatLow = 30.0F// порог заряда батареи, не выше которого индикатор окрашивается в цвета низкого заряда
  private val argbEvaluator = ArgbEvaluator()
  /**
   * Fair lock: waiting callers acquire it in arrival order.
   */
  private val lock = ReentrantLock(true)
  /**
   * Only connection and battery events redraw the panel; electrode state and errors are ignored.
   */
  private val devCallback = object : IDevCallback {
    override fun state(dev: DevWrap, connected: Boolean) {
      processDevStateInForm(dev)
    }

    override fun electrodeState(dev: DevWrap, state: DevElState) {
    }

    override fun powerValue(dev: DevWrap, level: Int) {
      processDevPowerValueInForm(dev)
    }

    override fun error(dev: DevWrap?, msgId: Int?, ex: java.lang.Exception?, type: DevErrorType) {
    }
  }

  init {
    FormUtil.i()?.addCallbackActivity(object : FormUtil.ActivityCallback {
      override fun onCreate(activity: Activity) {
        updateState()
      }

      override fun onLoaded(activity: Activity) {
        updateState()
      }

      override fun onStart(activity: Activity) {
        updateState()
      }
    })
  }

  /**
   * Устанавливаем какие устройства мы будем обрабатывать
   * @param userDev коллекция с описанием пользовательских устройств
   */
  fun setUserDev(userDev: Collection<DevConf>?) {
    try {
      lock.lockInterruptibly()
      // Detaches from the old configs first, so replaced devices stop redrawing the panel.
      for (conf in userDevLst) {
        conf.devUserCallbacks.remove(this.devCallback)
      }
      userDevLst.clear()
      if (userDev != null) {
        for (conf in userDev) {
          conf.devUserCallbacks.add(this.devCallback)
        }
        userDevLst.addAll(userDev)
      }
      updateState()
    } finally {
      lock.unlock()
    }
  }

  /**
   * добавляем устройство отслеживаемое
   */
  fun addUserDev(userDev: DevConf?) {
    // Configs without an address are ignored, since the address is the duplicate key.
    if (userDev == null || TextUtils.isEmpty(userDev.adr)) {
      return
    }
    try {
      lock.lockInterruptibly()
      var exist = false
      // A config with an address already tracked is not added again.
      for (itm in this.userDevLst) {
        if (itm.adr == userDev.adr) {
          exist = true
          break
        }
      }
      if (!exist) {
        // As in setUserDev, the config's state and battery changes update the indicator.
        userDev.devUserCallbacks.add(this.devCallback)
        this.userDevLst.add(userDev)
        updateState()
      }
    } finally {
      lock.unlock()
    }
  }

  private fun updateState() {
    // An empty set hides the panel.
    if (this.userDevLst.isEmpty()) {
      processDevStateInForm(null)
      return
    }
    // Each device posts its own redraw of the same single panel, so with several devices the last
    // one posted is what stays shown.
    for (itm in userDevLst) {
      FormUtil.i()?.runOnUiThread {
        processDevPowerValueInForm(getDevWrap(itm))
        processDevStateInForm(getDevWrap(itm))
      }
    }
  }

  private fun processDevPowerValueInForm(devWrap: DevWrap?) {
    val devStateView = FormUtil.i()?.findDevStateCurrent()
    // A null device leaves the panel untouched here, unlike processDevStateInForm, which hides it.
    if (devWrap == null) {
    } else if (devStateView != null) {
      FormUtil.i()?.runOnUiThread {
        try {
          processPanDevState(devStateView, devWrap)
        } catch (e: Exception) {}
      }
    }
  }

  private fun processPanDevState(devStateView: DevStateView, devWrap: DevWrap) {
    val isConnected = devWrap.connected
    val visibility = if (allowDispDevStatus.get()) View.VISIBLE else View.GONE
    // Shows the panel only for a connected device, but hides it whenever display is disallowed. A
    // disconnected device never makes a hidden panel reappear.
    if (devStateView.visibility != visibility && (isConnected || visibility == View.GONE)) {
      devStateView.visibility = visibility
    }
    devStateView.setConnectionState(if (isConnected) DevStateView.ConnectionState.CONNECTED else DevStateView.ConnectionState.CONNECTION_PROCESS)
    devStateView.setDevName(devWrap.getSerialNumber())
    val batteryValue = devWrap.getBatteryValue()
    // Clamps battery to 0–100, so -1 becomes 0 and 120 becomes 100. At 0 the bar is hidden.
    val progress = if (batteryValue < 0) 0 else if (batteryValue > 100) 100 else batteryValue
    devStateView.setProgress(progress)
    devStateView.setProgressVisible(progress != 0)
    // Above 30 the bar is green. Otherwise the fraction battery/30 picks the blend, so 15% gives
    // 0.5, halfway from red to orange.
    devStateView.setProgressColor(if (progress > this.minBatLow) this.colorBatNormal
    else this.argbEvaluator.evaluate(1.0F / this.minBatLow * batteryValue,
        this.colorBatLowFrom, this.colorBatLowTo) as Int)
    devStateView.setBgColorRes(if (isConnected) R.color.deviceStatePanBg else R.color.deviceStatePanBgError)
    Log.d("[processPanDevState]", "state: " +
        "[${if (isConnected) "on" else "off"}] " +
        "power: [${progress}] " +
        "SN: [${devWrap.getSerialNumber()}]")
  }

  private fun processDevStateInForm(devWrap: DevWrap?) {
    val devStateView = FormUtil.i()?.findDevStateCurrent()
    if (devStateView != null) {
      // Without a device the panel is hidden on the UI thread.
      if (devWrap == null) {
        FormUtil.i()?.runOnUiThread {
          devStateView.visibility = View.GONE
        }
      } else {
        FormUtil.i()?.runOnUiThread {
          try {
            processPanDevState(devStateView, devWrap)
          } catch (e: Exception) {}
        }
      }
    }
  }

  protected abstract fun getDevWrap(devConf: DevConf): DevWrap?
}
