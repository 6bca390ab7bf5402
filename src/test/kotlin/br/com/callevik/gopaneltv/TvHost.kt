package br.com.callevik.gopaneltv

import android.app.Notification
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The host that runs the app here, as a TV's system would: it launches MainActivity, starts the
 * service that the activity asks for, and runs the main looper in step with real time for
 * gopanel.runSeconds (default 600), printing what the screen shows each time it changes.
 * Not a test: its name keeps it out of the plain test run. Start it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class TvHost {

  @Test
  fun run() {
    ShadowLog.stream = System.out
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = Robolectric.buildService(KioskForegroundService::class.java, intent).create().startCommand(0, 1).get()
    shadowOf(service).lastForegroundNotification?.let {
      println("[notification] ${it.extras.getString(Notification.EXTRA_TITLE)}: " +
        "${it.extras.getString(Notification.EXTRA_TEXT)} (channel ${it.channelId})")
    }

    val end = System.currentTimeMillis() + (System.getProperty("gopanel.runSeconds") ?: "600").toLong() * 1000
    var last = System.nanoTime()
    var shown = ""
    while (System.currentTimeMillis() < end) {
      Thread.sleep(100)
      val now = System.nanoTime()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
      last = now
      val screen = describe(activity)
      if (screen != shown) println("[screen] $screen")
      shown = screen
    }
  }

  /** The overlay's visible texts while it shows, else each panel's loaded URL and reloads. */
  private fun describe(activity: MainActivity): String {
    val overlay = activity.overlay
    if (overlay.visibility == View.VISIBLE) {
      return (0 until overlay.childCount).map { overlay.getChildAt(it) as TextView }
        .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }.joinToString(" | ") { it.text }
    }
    return (0 until activity.panelsRow.childCount).joinToString(" | ") { i ->
      val webView = activity.panelWebView(i)
      "panel $i: " + (webView?.let { "${shadowOf(it).lastLoadedUrl} (reloads: ${shadowOf(it).reloadInvocations})" } ?: "empty")
    }
  }
}
