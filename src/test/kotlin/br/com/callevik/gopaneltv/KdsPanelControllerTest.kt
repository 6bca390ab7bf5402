/*
 * Drives KdsPanelController on Robolectric's main looper. applyConfig loads a URL into a WebView
 * in the container and schedules reloads, and the WebView's client retries failed loads and
 * replaces a crashed renderer. Time moves only through advance, so each check reads the reload
 * count or the last URL at an exact millisecond.
 */
package br.com.callevik.gopaneltv

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KdsPanelControllerTest {
  private val container = FrameLayout(RuntimeEnvironment.getApplication())
  private val controller = KdsPanelController(RuntimeEnvironment.getApplication(), container)
  /**
   * This is read on each access, so after a renderer crash it returns the replacement view.
   */
  private val webView get() = container.getChildAt(0) as WebView

  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun showsTheUrlWithScriptStorageAndCookiesAndReloadsOnItsInterval() {
    controller.applyConfig("http://panel/a", 30)
    assertEquals("http://panel/a", shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    assertTrue(CookieManager.getInstance().acceptCookie()) // Robolectric keeps no third-party flag
    advance(29_999)
    assertEquals(0, shadowOf(webView).reloadInvocations)
    advance(1)
    advance(30_000)
    // With a 30 s interval the first reload falls at 30_000 ms and the next at 60_000 ms, so the
    // count is 2.
    assertEquals(2, shadowOf(webView).reloadInvocations)
  }

  @Test
  fun theSameUrlWithANewIntervalReschedulesWithoutLoadingAgain() {
    controller.applyConfig("http://panel/a", 30)
    webView.loadUrl("about:blank") // the page went elsewhere
    advance(20_000)
    controller.applyConfig("http://panel/a", 15)
    // The same URL is not loaded again, so the about:blank load stays last.
    assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    advance(14_999)
    assertEquals(0, shadowOf(webView).reloadInvocations)
    advance(1)
    // The old 30 s reload would have fallen at 30_000 ms, inside the 14_999 ms advanced after
    // 20_000 ms. None came, so it was cancelled, and the 15 s timer started at the reapply and
    // fired at 35_000 ms.
    assertEquals(1, shadowOf(webView).reloadInvocations)
  }

  @Test
  fun noIntervalOrANonPositiveOneLeavesNoReload() {
    for (interval in listOf(null, 0)) {
      // The interval becomes part of the URL, so each round loads a new URL.
      controller.applyConfig("http://panel/$interval", interval)
      advance(3_600_000)
      assertEquals(0, shadowOf(webView).reloadInvocations)
    }
  }

  @Test
  fun aLoadErrorLoadsTheCurrentUrlAgainEightSecondsLater() {
    controller.applyConfig("http://panel/a", null)
    webView.loadUrl("about:blank") // the error page
    shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://panel/a")
    advance(7_999)
    assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    advance(1)
    // The retry comes 8_000 ms after the error and loads the configured URL, not the error page.
    assertEquals("http://panel/a", shadowOf(webView).lastLoadedUrl)
  }

  @Test
  fun aDeadRendererGetsANewWebViewOnTheSameUrl() {
    controller.applyConfig("http://panel/a", 30)
    val dead = webView
    val detail = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // Returning true tells the WebView that the crash was handled, so the app process is not
    // killed.
    assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, detail))
    advance(0)
    assertNotSame(dead, webView)
    assertEquals(1, container.childCount)
    assertTrue(shadowOf(dead).wasDestroyCalled())
    assertEquals("http://panel/a", shadowOf(webView).lastLoadedUrl)
  }

  @Test
  fun destroyCancelsTheReloadAndReleasesTheWebView() {
    controller.applyConfig("http://panel/a", 30)
    val wv = webView
    controller.destroy()
    // A zero next task time means nothing is left queued on the main looper.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    assertEquals(0, container.childCount)
    assertTrue(shadowOf(wv).wasDestroyCalled())
  }
}
