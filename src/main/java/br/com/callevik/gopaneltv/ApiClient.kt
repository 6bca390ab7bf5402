/*
 * Wraps three device-facing REST calls over HttpURLConnection. pairingInit posts the device
 * identity with no token, while pairingStatus and getConfig send the device token as a Bearer
 * header. Every request goes through postJson or getJson, which set the method, headers and
 * timeouts, and then through execute, which reads the body, throws ApiException for non-2xx codes
 * and always disconnects. Responses are parsed with org.json, so a missing required field surfaces
 * as a JSONException from getString or getInt.
 */
package br.com.callevik.gopaneltv

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Cliente HTTP minimalista (HttpURLConnection, sem dependencia externa) nos
 * endpoints device-facing da API (`/api/v1/devices/...`).
 *
 * Rotas basicas:
 * - POST pairing/init   -> inicia o pareamento
 * - GET  pairing/status -> verifica se o admin vinculou
 * - GET  me/config      -> le painel + config assim que vinculado
 */
object ApiClient {
  /** The JVM system property gopanel.api.origin, when set, points the app at another server. */
  val ORIGIN: String = System.getProperty("gopanel.api.origin") ?: "https://api-server.example"
  private val BASE_URL = "$ORIGIN/api/v1"
  /**
   * Used as both the connect and the read timeout, so one call can wait up to 15 s in each phase.
   */
  private const val TIMEOUT_MS = 15_000

  fun pairingInit(
    serialNumber: String,
    model: String,
    osVersion: String,
  ): PairingInitResult {
    val body = JSONObject().apply {
      put("serialNumber", serialNumber)
      put("model", model)
      put("osVersion", osVersion)
    }
    // No Authorization header is sent, since the device has no token until this response supplies
    // one.
    val json = postJson("$BASE_URL/devices/pairing/init", body, bearerToken = null)
    // The isNull check turns an absent or JSON-null deviceToken into a Kotlin null instead of
    // calling getString on it.
    return PairingInitResult(
      deviceId = json.getString("deviceId"),
      deviceToken = json.takeIf { !it.isNull("deviceToken") }?.getString("deviceToken"),
      pairingCode = json.getString("pairingCode"),
      expiresAtMillis = parseIsoTimestamp(json.getString("expiresAt")),
    )
  }

  fun pairingStatus(token: String): String {
    val json = getJson("$BASE_URL/devices/pairing/status", token)
    return json.getString("status")
  }

  fun getConfig(token: String): DeviceConfig {
    val json = getJson("$BASE_URL/devices/me/config", token)
    // A missing "configured" flag counts as false, so an unbound device gets an empty panel list
    // and "panels" is never read.
    if (!json.optBoolean("configured", false)) {
      return DeviceConfig(configured = false, panels = emptyList())
    }
    val panelsArray = json.getJSONArray("panels")
    val panels = mutableListOf<PanelConfig>()
    for (i in 0 until panelsArray.length()) {
      val p = panelsArray.getJSONObject(i)
      // refreshIntervalSec stays null when it is absent or JSON null; KdsPanelController treats
      // null and non-positive values as no periodic reload.
      panels += PanelConfig(
        position = p.getInt("position"),
        url = p.getString("url"),
        refreshIntervalSec = p.takeIf { !it.isNull("refreshIntervalSec") }?.getInt("refreshIntervalSec"),
      )
    }
    // Panels are returned in ascending position order, whatever order the server sends; positions
    // 2, 0, 1 come back as 0, 1, 2.
    return DeviceConfig(configured = true, panels = panels.sortedBy { it.position })
  }

  /**
   * The pattern needs exactly three fraction digits and a literal Z. Any other shape fails to
   * parse and falls back to now plus 10 * 60,000 = 600,000 ms.
   */
  private fun parseIsoTimestamp(iso: String): Long {
    // Formato: yyyy-MM-dd'T'HH:mm:ss.SSS'Z', sempre em UTC
    return try {
      // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
      val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      format.timeZone = TimeZone.getTimeZone("UTC")
      format.parse(iso)?.time ?: (System.currentTimeMillis() + 10 * 60_000L)
    } catch (e: Exception) {
      // Timestamp ilegivel: assume expiracao em 10 minutos
      System.currentTimeMillis() + 10 * 60_000L
    }
  }

  private fun getJson(urlStr: String, token: String): JSONObject {
    val conn = URL(urlStr).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.connectTimeout = TIMEOUT_MS
    conn.readTimeout = TIMEOUT_MS
    return execute(conn)
  }

  private fun postJson(urlStr: String, body: JSONObject, bearerToken: String?): JSONObject {
    val conn = URL(urlStr).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    if (bearerToken != null) {
      conn.setRequestProperty("Authorization", "Bearer $bearerToken")
    }
    conn.connectTimeout = TIMEOUT_MS
    conn.readTimeout = TIMEOUT_MS
    OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body.toString()) }
    return execute(conn)
  }

  private fun execute(conn: HttpURLConnection): JSONObject {
    try {
      val code = conn.responseCode
      // For non-2xx codes HttpURLConnection exposes the body through errorStream, which may be
      // null, so the result falls back to an empty string.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val responseText = stream?.let { readStream(it) } ?: ""
      if (code !in 200..299) {
        // The status is kept in ApiException.code so callers can branch on it, and the error body
        // goes into the message.
        throw ApiException(code, "HTTP $code: $responseText")
      }
      // An empty 2xx body yields an empty JSONObject, so callers fail later at getString rather
      // than here at parsing.
      return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
    } finally {
      // Runs after success, after ApiException and after IO errors alike, so the connection is
      // released in every case.
      conn.disconnect()
    }
  }

  /**
   * readLine drops line terminators, so a multi-line body is joined without newlines. JSON stays
   * valid, because raw newlines can only appear as whitespace between tokens.
   */
  private fun readStream(stream: InputStream): String {
    val reader = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8))
    val sb = StringBuilder()
    var line: String?
    while (reader.readLine().also { line = it } != null) {
      sb.append(line)
    }
    return sb.toString()
  }
}
