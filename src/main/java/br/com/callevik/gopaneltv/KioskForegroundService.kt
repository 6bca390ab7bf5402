/*
 * A foreground service that posts a minimum-priority ongoing notification and launches
 * MainActivity on every start command. onCreate makes sure the notification channel exists before
 * onStartCommand hands the notification to startForeground, because on Android 8 and later a
 * notification needs an existing channel. START_STICKY asks the system to recreate the service
 * after its process is killed, and every restart runs the activity launch again. The service
 * cannot be bound; onBind returns null.
 */
package br.com.callevik.gopaneltv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Servico em primeiro plano que mantem o processo do app vivo e reabre a
 * MainActivity sempre que e (re)iniciado.
 */
class KioskForegroundService : Service() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Called first on every start, because a service started through startForegroundService must
    // enter the foreground within a few seconds.
    startForeground(NOTIFICATION_ID, buildNotification())
    ensureMainActivityRunning()
    // START_STICKY: religar o servico automaticamente se o processo for morto
    return START_STICKY
  }

  /**
   * Garante que a MainActivity esta de pe, trazendo-a para a frente.
   */
  private fun ensureMainActivityRunning() {
    val intent = Intent(this, MainActivity::class.java).apply {
      // NEW_TASK is required to start an activity from a non-activity context. REORDER_TO_FRONT
      // brings an existing MainActivity instance forward instead of stacking a new one.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
    startActivity(intent)
  }

  /**
   * setOngoing keeps the notification from being swiped away. Minimum priority only matters before
   * Android 8, where channel importance does not apply.
   */
  private fun buildNotification(): Notification =
    NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.service_notification_text))
      .setSmallIcon(android.R.drawable.presence_online)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .build()

  override fun onCreate() {
    super.onCreate()
    createChannelIfNeeded()
  }

  private fun createChannelIfNeeded() {
    // Notification channels exist only from API 26; older versions use the builder's priority
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // An existing channel is left untouched, so settings the user changed on it are kept.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      getString(R.string.service_channel_name),
      NotificationManager.IMPORTANCE_MIN,
    ).apply { setShowBadge(false) }
    manager.createNotificationChannel(channel)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL_ID = "gopanel_tv_kiosk"
    private const val NOTIFICATION_ID = 1
  }
}
