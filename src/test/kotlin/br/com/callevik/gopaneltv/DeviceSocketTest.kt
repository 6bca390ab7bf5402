/*
 * Checks that DeviceSocket reports connecting and config-updated events, and that a second connect
 * leaves only one live connection.
 */
package br.com.callevik.gopaneltv

import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSocketTest {
  private val connected = AtomicInteger()
  private val updated = AtomicInteger()
  /**
   * Each callback only counts, so the counts show how many connections and events arrived.
   */
  private val socket = DeviceSocket({ connected.incrementAndGet() }, { updated.incrementAndGet() })

  @After
  fun disconnect() = socket.disconnect()

  @Test
  fun connectsWithTheTokenAndHearsConfigUpdatedOnceAfterASecondConnect() {
    StandIn.origin
    val device = StandIn.initDevice("socket-tv")
    val deviceId = device.getString("deviceId")
    socket.connect(device.getString("deviceToken"))
    waitUntil("the socket connects") { connected.get() == 1 }
    StandIn.setPanels(deviceId, "[]")
    waitUntil("config-updated is heard") { updated.get() == 1 }

    socket.connect(device.getString("deviceToken"))
    waitUntil("the socket connects again") { connected.get() == 2 }
    StandIn.setPanels(deviceId, "[]")
    waitUntil("config-updated is heard") { updated.get() == 2 }
    Thread.sleep(500) // a second live socket would be heard here
    // Two updates after two pushes mean the first connection no longer delivers events once
    // connect is called again.
    assertEquals(2, updated.get())
  }
}
