/*
 * Stand-in for androidx.core's NotificationCompat, which the registries here do not serve. It holds
 * only the members that KioskForegroundService calls and hands each one on to
 * android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
  @Suppress("DEPRECATION")
  const val PRIORITY_MIN = Notification.PRIORITY_MIN

  class Builder(context: Context, channelId: String) {
    private val builder = Notification.Builder(context, channelId)

    fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

    fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

    fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

    fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

    @Suppress("DEPRECATION")
    fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

    fun build(): Notification = builder.build()
  }
}
