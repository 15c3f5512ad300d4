/*
 * Keeps the service's single foreground notification, whose text is the latest message. Its
 * expanded text lists up to MSG_LIMIT recent messages, newest first. Each call adds the message to
 * the history, rebuilds the notification and passes it to startForeground under the same id,
 * replacing what was shown. The notification manager and, on Android 8 and later, the channel are
 * created on first use and then reused. Tapping the notification opens NotifyBlindActivity.
 */
package com.britedex.widget.service.disp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.TextUtils

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

import com.britedex.widget.R
import com.britedex.widget.notify.NotifyBlindActivity
import com.britedex.widget.service.processing.DevService

import java.util.AbstractMap
import java.util.Collections

/**
 * Управление объектом [NotificationManager]
 */
class ServiceNotify {
  private var notificationManager: NotificationManager? = null
  private var channel: NotificationChannel? = null
  /**
   * Message history with timestamps, newest at index 0; the timestamps are never read here.
   */
  private val msgHistory = Collections.synchronizedList(ArrayList<Map.Entry<Long, String>>())

  /**
   * добавляем уведомление
   * @param msg сообщение для показа в строке
   */
  fun sentNotifyBlind(service: DevService?, msg: String) {
    // A null service or an empty message shows nothing and leaves the history unchanged.
    val ctx = service?.baseContext ?: return
    if (TextUtils.isEmpty(msg as CharSequence))
      return
    val notifyIntent = Intent(ctx, NotifyBlindActivity::class.java);
    notifyIntent.action = Intent.ACTION_MAIN
    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    notifyIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras on
    // each call.
    val notifyPendingIntent = PendingIntent.getActivity(ctx, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    val builder = NotificationCompat.Builder(ctx, NOTIFY_CHANNEL)
    val style = NotificationCompat.BigTextStyle()
    this.msgHistory.add(0, AbstractMap.SimpleImmutableEntry(System.currentTimeMillis(), msg))
    // Inserting at the front and dropping the last entry keeps the newest five: a sixth message
    // removes the oldest.
    if (this.msgHistory.size > MSG_LIMIT) {
      this.msgHistory.removeAt(this.msgHistory.size - 1)
    }
    val builderMsg = StringBuilder()
    // Joins the history with newlines, newest first, for the expanded view.
    for (entry in this.msgHistory) {
      if (builderMsg.isNotEmpty()) builderMsg.append("\n")
      builderMsg.append(entry.value)
    }
    style.bigText(builderMsg.toString())
    builder.setSmallIcon(icNotifyBlind)
        .setAutoCancel(false)
        .setTicker(msg)
        .setShowWhen(false)
        .setContentText(msg)
        .setColor(Color.parseColor("#006886"))
        .setColorized(false)
        .setOnlyAlertOnce(false)
        .setStyle(style)
        .setContentIntent(notifyPendingIntent)
    if (notificationManager == null) {
      notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    val notificationManager = this.notificationManager
    if (notificationManager == null) {
      return
    }
    // Android 8 and later require a channel before posting. Re-creating a channel with an existing
    // id does not reset the importance the user chose.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (channel == null) {
        channel = NotificationChannel(NOTIFY_CHANNEL, "Biofeedback", NotificationManager.IMPORTANCE_HIGH)
        channel!!.enableLights(true)
        channel!!.lightColor = Color.parseColor("#006886")
        channel!!.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
      notificationManager.createNotificationChannel(channel!!)
    }
    val notification = builder.build()
    // The fixed id makes every call replace the one foreground notification.
    service.startForeground(NOTIFY_ID, notification)
  }

  fun sentNotifyBlind(service: DevService?, @StringRes msgId: Int?, vararg formatArgs: Any) {
    val baseContext = service?.baseContext ?: return
    // A null resource id gives an empty message, so nothing is posted.
    val msg = if (msgId != null) {
      if (formatArgs.isNotEmpty()) baseContext.getString(msgId, *formatArgs) else baseContext.getString(msgId)
    } else {
      ""//пустое сообщение, уведомление не будет показано
    }
    sentNotifyBlind(service, msg)
  }

  /**
   * Очищаем панель уведомлений
   */
  fun clearBlind(service: DevService) {
    // Empties the history, so the open-app message is then the only entry.
    msgHistory.clear()
    sentNotifyBlind(service, R.string.msg_open_app)
  }

  companion object {
    /**
     * Channel id shared by the builder and the channel created on Android 8 and later.
     */
    private var NOTIFY_CHANNEL = "B_CH_1"
    private var NOTIFY_ID = 2018
    private var MSG_LIMIT = 5

    /**
     * Иконка используемая для отображения в панели оповещений
     * @see DevService
     * @see Notification.Builder.setSmallIcon
     */
    @JvmStatic
    @DrawableRes var icNotifyBlind = R.drawable.ic_notify_blind_def

  }
}
