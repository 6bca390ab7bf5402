/*
 * Checks ApiClient's pairing and config calls over real HTTP. StandIn serves the normal device
 * API, and FakeApi answers only the paths a test sets and records those requests. Each test checks
 * the recorded method, headers and JSON body, then the parsed result.
 */
package br.com.callevik.gopaneltv

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
  private val init = "/api/v1/devices/pairing/init"
  private val config = "/api/v1/devices/me/config"

  @Before
  fun startStandIn() {
    // Reading origin runs StandIn's init once, which starts the server and points ApiClient at it
    // before ApiClient is first used.
    StandIn.origin
  }

  @After
  fun reset() = FakeApi.reset()

  @Test
  fun pairingInitPostsTheDeviceWithoutATokenAndParsesTheAnswer() {
    FakeApi.answer(init, 200, """{"deviceId":"d1","deviceToken":null,"pairingCode":"123456","expiresAt":"2030-01-02T03:04:05.678Z"}""")
    val result = ApiClient.pairingInit("serial-1", "Model X", "15")
    // Only paths with a FakeApi answer are recorded, so the init call is the single request.
    val request = FakeApi.requests.single()
    assertEquals("POST", request.method)
    assertFalse(request.headers.containsKey("Authorization"))
    val body = JSONObject(request.body)
    assertEquals(listOf("serial-1", "Model X", "15"), listOf("serialNumber", "model", "osVersion").map(body::getString))
    // 1893553445678 is the expiresAt instant in epoch milliseconds, with its millisecond part
    // included.
    assertEquals(PairingInitResult("d1", null, "123456", 1893553445678L), result)
  }

  @Test
  fun anUnreadableExpiresAtFallsBackToTenMinutesFromNow() {
    FakeApi.answer(init, 200, """{"deviceId":"d1","deviceToken":"t","pairingCode":"1","expiresAt":"2030-01-02T03:04:05Z"}""")
    val expires = ApiClient.pairingInit("s", "m", "o").expiresAtMillis
    // Without the millisecond part the timestamp is not read, so the expiry becomes now plus
    // 600_000 ms, checked within 5 s.
    assertTrue(Math.abs(expires - System.currentTimeMillis() - 600_000L) < 5_000L)
  }

  @Test
  fun statusAndConfigSendTheBearerTokenAndPanelsComeSortedByPosition() {
    FakeApi.answer("/api/v1/devices/pairing/status", 200, """{"status":"PAIRED"}""")
    FakeApi.answer(config, 200, """{"configured":true,"panels":[
      {"position":2,"url":"c","refreshIntervalSec":5},{"position":0,"url":"a","refreshIntervalSec":null},
      {"position":1,"url":"b","refreshIntervalSec":10}]}""")
    assertEquals("PAIRED", ApiClient.pairingStatus("tok"))
    val panels = ApiClient.getConfig("tok").panels
    assertEquals(listOf("Bearer tok", "Bearer tok"), FakeApi.requests.map { it.headers["Authorization"] })
    // Positions 2, 0, 1 come back as 0, 1, 2, and a null refreshIntervalSec stays null.
    assertEquals(listOf(PanelConfig(0, "a", null), PanelConfig(1, "b", 10), PanelConfig(2, "c", 5)), panels)
  }

  @Test
  fun anUnconfiguredOrUnflaggedDeviceHasNoPanels() {
    // Both a false flag and a missing one drop the panels that are present.
    for (answer in listOf("""{"configured":false,"panels":[{"position":0,"url":"a"}]}""", """{"panels":[{"position":0,"url":"a"}]}""")) {
      FakeApi.answer(config, 200, answer)
      assertEquals(DeviceConfig(false, emptyList()), ApiClient.getConfig("tok"))
    }
  }

  @Test
  fun aNon2xxAnswerThrowsApiExceptionWithItsCodeAndBody() {
    try {
      ApiClient.getConfig("not-a-token") // the stand-in refuses it
      fail()
    } catch (e: ApiException) {
      assertEquals(401, e.code)
      // The message joins the status code and the raw response body.
      assertEquals("""HTTP 401: {"error":"unauthorized"}""", e.message)
    }
  }
}
