/*
 * Checks that KioskForegroundService runs in the foreground with a minimal ongoing notification,
 * brings MainActivity to the front and does not rewrite a notification channel that already
 * exists.
 */
package br.com.callevik.gopaneltv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskForegroundServiceTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun startsInTheForegroundBringsMainActivityToTheFrontAndIsSticky() {
    val intent = Intent(app, KioskForegroundService::class.java)
    val service = Robolectric.buildService(KioskForegroundService::class.java, intent).create().get()
    // START_STICKY asks the system to recreate the service after it is killed.
    assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))

    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("GoPanel TV", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(app.getString(R.string.service_notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
    // The notification's channel must exist with minimum importance.
    assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)

    val started = shadowOf(app).nextStartedActivity
    assertEquals(ComponentName(app, MainActivity::class.java), started.component)
    // NEW_TASK is needed to start an activity from a service, and REORDER_TO_FRONT raises a
    // running MainActivity instead of stacking a new one.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.flags)
    assertNull(service.onBind(intent))
  }

  @Test
  fun anExistingChannelIsLeftAsItIs() {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // The channel is registered first, under the service's channel id, with another name and
    // importance.
    manager.createNotificationChannel(NotificationChannel("gopanel_tv_kiosk", "Renomeado", NotificationManager.IMPORTANCE_LOW))
    Robolectric.buildService(KioskForegroundService::class.java).create()
    // The name set here survives the service's onCreate.
    assertEquals("Renomeado", manager.getNotificationChannel("gopanel_tv_kiosk").name)
  }
}
