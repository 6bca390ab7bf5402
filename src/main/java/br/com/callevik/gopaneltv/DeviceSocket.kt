/*
 * Opens a socket.io connection to the API origin, authenticated with the device token. The connect
 * event triggers onConnected and the config-updated event triggers onConfigUpdated; disconnects
 * and connection errors are only logged. connect always tears down the previous socket first, so
 * each instance keeps at most one live socket. Connection failures at setup are logged and never
 * thrown to the caller.
 */
package br.com.callevik.gopaneltv

import android.util.Log

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

/**
 * Camada de realtime: conecta no servidor socket.io (mesma origem da API REST)
 * autenticando com o token do device, e escuta o evento `config-updated`.
 */
class DeviceSocket(
  private val onConnected: () -> Unit,
  private val onConfigUpdated: () -> Unit,
) {

  private var socket: Socket? = null

  private val onConnectListener = Emitter.Listener {
    Log.i(TAG, "WebSocket conectado")
    onConnected()
  }

  private val onDisconnectListener = Emitter.Listener { args ->
    Log.w(TAG, "WebSocket desconectado: ${args.firstOrNull()}")
  }

  private val onConnectErrorListener = Emitter.Listener { args ->
    Log.w(TAG, "Erro de conexão WebSocket: ${args.firstOrNull()}")
  }

  private val onConfigUpdatedListener = Emitter.Listener {
    Log.i(TAG, "config-updated recebido via WebSocket")
    onConfigUpdated()
  }

  fun connect(deviceToken: String) {
    // Dropping the previous socket and its listeners first keeps repeated connect calls from
    // stacking duplicate handlers or sockets.
    disconnect()
    try {
      // Reconnects without limit, with a delay starting at 1 s, capped at 30 s and varied by ±50%,
      // and a 15 s connection timeout. The token travels in the auth payload of the handshake.
      val options = IO.Options.builder()
        .setReconnection(true)
        .setReconnectionDelay(1_000L)
        .setReconnectionDelayMax(30_000L)
        .setRandomizationFactor(0.5)
        .setReconnectionAttempts(Int.MAX_VALUE)
        .setTimeout(15_000L)
        .setAuth(mapOf("token" to deviceToken))
        .build()

      socket = IO.socket(ApiClient.ORIGIN, options).apply {
        on(Socket.EVENT_CONNECT, onConnectListener)
        on(Socket.EVENT_DISCONNECT, onDisconnectListener)
        on(Socket.EVENT_CONNECT_ERROR, onConnectErrorListener)
        on(EVENT_CONFIG_UPDATED, onConfigUpdatedListener)
        connect()
      }
    } catch (e: Exception) {
      // Nao fatal: apenas registra a falha.
      Log.w(TAG, "Falha ao iniciar socket: ${e.message}")
    }
  }

  fun disconnect() {
    // Listeners are removed before disconnecting, so this deliberate close does not trigger the
    // disconnect log.
    socket?.off()
    socket?.disconnect()
    socket = null
  }

  companion object {
    private const val TAG = "DeviceSocket"
    private const val EVENT_CONFIG_UPDATED = "config-updated"
  }
}
