package br.com.callevik.gopaneltv

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The device API stand-in of stubs/api-server, started once for the test run on a free port. The
 * app's ApiClient is pointed at it before its first use; the system property is then restored.
 */
object StandIn {
  val origin: String

  init {
    val port = ServerSocket(0).use { it.localPort }
    val process = ProcessBuilder("node", "stubs/api-server/server.js")
      .apply { environment()["PORT"] = "$port" }
      .redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    waitUntil("the stand-in listens") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    origin = "http://127.0.0.1:$port"
    val previous = System.getProperty(ORIGIN_PROPERTY)
    System.setProperty(ORIGIN_PROPERTY, origin)
    check(ApiClient.ORIGIN == origin) { "ApiClient was used before the stand-in started" }
    if (previous == null) System.clearProperty(ORIGIN_PROPERTY) else System.setProperty(ORIGIN_PROPERTY, previous)
  }

  /** A device as the operator sees it: pairs through pairing init, as the app does. */
  fun initDevice(serialNumber: String): JSONObject =
    call("POST", "/api/v1/devices/pairing/init", """{"serialNumber":"$serialNumber"}""")

  fun pair(code: String): String = call("POST", "/admin/pair", """{"pairingCode":"$code"}""").getString("deviceId")

  fun setPanels(deviceId: String, panelsJson: String) {
    call("PUT", "/admin/devices/$deviceId/panels", panelsJson)
  }

  fun revoke(deviceId: String) {
    call("POST", "/admin/devices/$deviceId/revoke", null)
  }

  private fun call(method: String, path: String, body: String?): JSONObject {
    val conn = URL(origin + path).openConnection(Proxy.NO_PROXY) as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
      conn.doOutput = true
      conn.outputStream.use { it.write(body.toByteArray()) }
    }
    check(conn.responseCode == 200) { "$method $path: HTTP ${conn.responseCode}" }
    return JSONObject(conn.inputStream.bufferedReader().readText())
  }

  private const val ORIGIN_PROPERTY = "gopanel.api.origin"
}

/**
 * A small in-test server for answers the stand-in never gives. The app keeps calling the stand-in's
 * origin; while a test has set an answer for a path, the default ProxySelector routes that path here.
 */
object FakeApi {
  class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

  val requests = CopyOnWriteArrayList<Request>()
  private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
  /** While closed, the in-test server holds its answers. */
  @Volatile var gate = CountDownLatch(0)
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { ex ->
      val headers = ex.requestHeaders.mapValues { it.value.first() }
      requests += Request(ex.requestMethod, ex.requestURI.path, headers, ex.requestBody.readBytes().decodeToString())
      gate.await()
      val (code, body) = answers[ex.requestURI.path] ?: (404 to "{}")
      val bytes = body.toByteArray()
      ex.sendResponseHeaders(code, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    }
    start()
  }
  private var previous: ProxySelector? = null

  fun answer(path: String, code: Int, body: String) {
    answers[path] = code to body
    if (previous != null) return
    val direct = ProxySelector.getDefault()
    previous = direct
    ProxySelector.setDefault(object : ProxySelector() {
      override fun select(uri: URI): List<Proxy> =
        if (answers.containsKey(uri.path)) listOf(Proxy(Proxy.Type.HTTP, server.address)) else direct.select(uri)

      override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
    })
  }

  fun reset() {
    gate.countDown()
    answers.clear()
    requests.clear()
    previous?.let { ProxySelector.setDefault(it) }
    previous = null
  }
}

/** Runs the main looper while the app's own threads and the servers answer, until [done] holds. */
fun waitUntil(what: String, done: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 15_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    check(System.currentTimeMillis() < deadline) { "timed out waiting until $what" }
    Thread.sleep(20)
  }
}

/** MainActivity's screen as it builds it: a root holding the panels row under the pairing overlay. */
val MainActivity.overlay get() = screenRoot.getChildAt(1) as ViewGroup
val MainActivity.panelsRow get() = screenRoot.getChildAt(0) as ViewGroup
fun MainActivity.panelWebView(position: Int) = (panelsRow.getChildAt(position) as ViewGroup).getChildAt(0) as? WebView
private val MainActivity.screenRoot get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
