/*
 * Runs MainActivity through pairing, panel display, config reloads, retries and crash restart
 * against StandIn, with FakeApi taking over single paths to force errors or odd answers. The main
 * looper runs only under waitUntil or advance. So the tests mix real waiting for the app's
 * background calls with exact jumps in looper time that fire scheduled polls and reloads.
 * pairWithPanels builds on launchAndShowCode, and tearDown waits for the app's threads so a late
 * request cannot reach the next test's FakeApi.
 */
package br.com.callevik.gopaneltv

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Set only by launch, so tearDown skips the lifecycle steps when a test never launched.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  // Each launch installs the app's crash handler over the default one.
  private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()

  @Before
  fun startStandIn() {
    StandIn.origin
  }

  @After
  fun tearDown() {
    FakeApi.reset()
    // Restored before the early return, so every test, launched or not, leaves the default handler
    // as it found it.
    Thread.setDefaultUncaughtExceptionHandler(originalHandler)
    if (!::controller.isInitialized) return
    controller.pause().stop().destroy()
    waitForTheAppsThreads()
  }

  private fun waitForTheAppsThreads() =
    waitUntil("the app's threads end") { Thread.getAllStackTraces().keys.none { it.name.matches(Regex("Thread-\\d+")) } }

  private fun launch() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /**
   * Overlay children by index are 0 title, 1 instructions, 2 code, 3 status and 4 countdown; a
   * hidden one reads as empty.
   */
  private fun overlayText(index: Int) = (activity.overlay.getChildAt(index) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
  private val code get() = overlayText(2)
  private val status get() = overlayText(3)
  private val countdown get() = overlayText(4)
  /**
   * Null when that panel slot holds no WebView.
   */
  private fun panelUrl(position: Int) = activity.panelWebView(position)?.let { shadowOf(it).lastLoadedUrl }

  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Waits for the [calls]th call to the in-test server and gives the delay of the task it leaves. */
  private fun delayAfterCall(calls: Int): Long {
    val looper = shadowOf(Looper.getMainLooper())
    // Both must hold: the call has reached the server, and the main looper has a task scheduled.
    waitUntil("call $calls leaves a task") { FakeApi.requests.size == calls && looper.nextScheduledTaskTime != Duration.ZERO }
    looper.idle()
    // The delay is rounded to whole seconds, so a task due 4_980 ms from now reads as 5_000.
    return Math.round((looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()) / 1000.0) * 1000
  }

  /** Launches with no token and waits for the pairing code. */
  private fun launchAndShowCode(): String {
    launch()
    // Waiting for the queued poll as well ensures the init answer has been fully handled.
    waitUntil("a pairing code shows and is polled") { code.isNotEmpty() && activity.mainHandler.hasCallbacks(activity.pollRunnable) }
    return code
  }

  /** Pairs through the stand-in's operator calls, sets two panels and waits for them. */
  private fun pairWithPanels(): String {
    val deviceId = StandIn.pair(launchAndShowCode())
    StandIn.setPanels(deviceId, """[{"position":1,"url":"http://panel/b","refreshIntervalSec":null},
      {"position":0,"url":"http://panel/a","refreshIntervalSec":30}]""")
    // Five seconds fires the next status poll, which sees the device paired and fetches the
    // config.
    advance(5_000)
    waitUntil("both panels show") { panelUrl(0) == "http://panel/a" && panelUrl(1) == "http://panel/b" }
    waitUntil("the config reload is scheduled") { activity.mainHandler.hasCallbacks(activity.refreshConfigRunnable) }
    return deviceId
  }

  @Test
  fun launchShowsPairingOverlayKeepsScreenOnAndStartsTheService() {
    launch()
    assertEquals(activity.getString(R.string.pairing_title), overlayText(0))
    assertEquals(activity.getString(R.string.pairing_instructions), overlayText(1))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    @Suppress("DEPRECATION")
    assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    val am = activity.getSystemService(ActivityManager::class.java)!!
    // The lock task mode is locked, so launching pins the app to the screen.
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    assertEquals(
      ComponentName(activity, KioskForegroundService::class.java),
      shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component,
    )
  }

  @Test
  fun pairsANewDeviceWithACountdownAndPollsUntilPaired() {
    val shown = launchAndShowCode()
    assertTrue(shown.matches(Regex("\\d{6}")))
    // Pairing init already returns a token, which is stored before the device is paired.
    assertTrue(activity.prefsRepo.deviceToken != null)
    assertEquals("Aguardando pareamento…", status)
    val first = countdown
    // A fresh code has just under ten minutes left, shown as minutes and seconds, so the text
    // reads 9:50 to 9:59.
    assertTrue(first, first.matches(Regex("Expira em 9:5\\d")))
    // A real sleep lets wall-clock time pass, since advancing the looper alone does not change the
    // remaining time.
    Thread.sleep(1_100)
    advance(1_000)
    assertNotEquals(first, countdown)

    advance(5_000) // PENDING_PAIRING keeps the code and polls again
    waitUntil("the next poll is scheduled") { activity.mainHandler.hasCallbacks(activity.pollRunnable) }
    assertEquals(shown, code)

    StandIn.pair(shown)
    advance(5_000)
    waitUntil("the configuration is awaited") { status == "Aguardando configuração…" }
    // The poll after pairing hides the code and waits for panels.
    assertEquals("", code)
  }

  @Test
  fun showsTheConfiguredPanelsSideBySide() {
    pairWithPanels()
    assertEquals(View.GONE, activity.overlay.visibility)
    assertEquals(View.VISIBLE, activity.panelsRow.visibility)
  }

  @Test
  fun aRevokedTokenOnConfigReloadPairsAgainWithANewCode() {
    val deviceId = pairWithPanels()
    val oldToken = activity.prefsRepo.deviceToken
    StandIn.revoke(deviceId)
    // Five minutes brings the scheduled config reload. With the token revoked, the app drops the
    // token and starts pairing again.
    advance(300_000)
    waitUntil("a new code shows") { code.isNotEmpty() }
    assertEquals(View.VISIBLE, activity.overlay.visibility)
    assertNotEquals(oldToken, activity.prefsRepo.deviceToken)
  }

  @Test
  fun aRevokedTokenOnStatusPollPairsAgain() {
    val first = launchAndShowCode()
    val oldToken = activity.prefsRepo.deviceToken
    // Pairing init with the app's installId as serial yields the id of the device the app already
    // holds, which is then revoked.
    StandIn.revoke(StandIn.initDevice(activity.prefsRepo.installId).getString("deviceId"))
    advance(5_000)
    waitUntil("a new code shows") { code.isNotEmpty() && code != first }
    assertNotEquals(oldToken, activity.prefsRepo.deviceToken)
  }

  @Test
  fun aStoredTokenGoesStraightToTheConfig() {
    val device = StandIn.initDevice("stored-tv")
    StandIn.pair(device.getString("pairingCode"))
    PrefsRepo(RuntimeEnvironment.getApplication()).deviceToken = device.getString("deviceToken")
    launch()
    waitUntil("the configuration is awaited") { status == "Aguardando configuração…" }
    // A stored token skips pairing init, so no code is ever held.
    assertNull(activity.pairingCode)
    assertEquals("", code)
  }

  @Test
  fun aConfigUpdatedPushLoadsTheChangedPanel() {
    val deviceId = pairWithPanels()
    StandIn.setPanels(deviceId, """[{"position":0,"url":"http://panel/c","refreshIntervalSec":30},
      {"position":1,"url":"http://panel/b","refreshIntervalSec":null}]""")
    // No looper time is advanced, so the change arrives by the socket push, not by the five-minute
    // reload.
    waitUntil("the changed panel loads") { panelUrl(0) == "http://panel/c" }
    assertEquals("http://panel/b", panelUrl(1))
  }

  @Test
  fun aFailedInitShowsTheErrorAndRetriesWithADoublingDelayUpTo60s() {
    FakeApi.answer("/api/v1/devices/pairing/init", 500, "fora do ar")
    launch()
    val delays = (1..6).map { call ->
      val delay = delayAfterCall(call)
      // A failure puts "Erro: " and the exception message in the status line.
      if (call == 1) assertEquals("Erro: HTTP 500: fora do ar", status)
      advance(delay)
      delay
    }
    // The retry delay starts at 5 s, doubles after each failure and stops growing at 60 s.
    assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L), delays)
  }

  @Test
  fun aLocallyExpiredCodeAsksForANewOne() {
    FakeApi.answer("/api/v1/devices/pairing/init", 200,
      """{"deviceId":"d","deviceToken":"t","pairingCode":"111111","expiresAt":"2020-01-01T00:00:00.000Z"}""")
    launch()
    waitUntil("the code shows and is polled") { code == "111111" && activity.mainHandler.hasCallbacks(activity.pollRunnable) }
    // An expiry already in the past gives this text instead of a countdown.
    assertEquals("O código expira em instantes", countdown)
    advance(5_000)
    waitUntil("a new code is asked for") { FakeApi.requests.size == 2 }
    // At the next poll, the expired code leads to a second init, not a status check.
    assertTrue(FakeApi.requests.all { it.path == "/api/v1/devices/pairing/init" })
  }

  @Test
  fun aPairingAnswerAfterDestroyNeitherPollsNorOpensASocket() {
    FakeApi.answer("/api/v1/devices/pairing/init", 200,
      """{"deviceId":"d","deviceToken":"t","pairingCode":"111111","expiresAt":"2020-01-01T00:00:00.000Z"}""")
    // The closed gate holds the init answer until after the activity is destroyed.
    FakeApi.gate = CountDownLatch(1)
    val destroyed = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy().get()
    FakeApi.gate.countDown()
    waitForTheAppsThreads()
    advance(5_000)
    waitForTheAppsThreads()
    assertNull(destroyed.deviceSocket)
    // A poll on this expired code would have sent a second init, so a single recorded request
    // shows that no poll ran.
    assertEquals(1, FakeApi.requests.size)
  }

  @Test
  fun theConfigIsReloadedEveryFiveMinutesAndItsRetryBackoffResetsOnSuccess() {
    // A token that only the in-test server knows: the socket is refused, so no push reloads the config.
    PrefsRepo(RuntimeEnvironment.getApplication()).deviceToken = "fake-token"
    val config = "/api/v1/devices/me/config"
    FakeApi.answer(config, 503, "manutenção")
    launch()
    assertEquals(5_000L, delayAfterCall(1))
    assertEquals("Erro: HTTP 503: manutenção", status)
    advance(5_000)
    assertEquals(10_000L, delayAfterCall(2))
    FakeApi.answer(config, 200, """{"configured":false}""")
    advance(10_000)
    // A success resets the delay and schedules the regular reload 300_000 ms later.
    assertEquals(300_000L, delayAfterCall(3))
    assertEquals("Aguardando configuração…", status)
    FakeApi.answer(config, 503, "manutenção")
    advance(300_000)
    // The next failure starts again at 5 s rather than continuing from 10 s.
    assertEquals(5_000L, delayAfterCall(4))
  }

  @Test
  fun anUncaughtExceptionSchedulesARestartAndCallsThePreviousHandler() {
    var previousCalled: Throwable? = null
    // Set before launch, so the app's handler finds it as the previous one and passes the
    // exception on.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> previousCalled = e }
    val boom = IllegalStateException("boom")
    try {
      launch()
      System.setSecurityManager(ExitBlocker)
      val crashing = Thread { throw boom }
      crashing.start()
      crashing.join()
    } finally {
      // Removed in finally, so a failing test does not leave exits blocked for the JVM.
      System.setSecurityManager(null)
    }
    assertEquals(boom, previousCalled)
    val am = activity.getSystemService(AlarmManager::class.java)!!
    val alarm = shadowOf(am).scheduledAlarms.single()
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    // The restart alarm wakes the device about 2 s after the crash, checked within 1 s.
    assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 2_000) < 1_000)
    assertEquals(ComponentName(activity, MainActivity::class.java), shadowOf(alarm.operation).savedIntent.component)
  }

  /** Keeps the crash handler's exitProcess from ending the test JVM. */
  private object ExitBlocker : SecurityManager() {
    override fun checkExit(status: Int) = throw SecurityException("exit $status")
    /**
     * Every other permission check passes, so installing the manager blocks nothing but exit.
     */
    override fun checkPermission(perm: java.security.Permission) {}
  }
}
