/*
 * Polls the pairing status for a token: while pending it shows the pairing code and polls again at
 * a fixed interval, and any other status clears the code and loads the config. A 401 discards the
 * token, code and socket and restarts pairing on the main handler; other failures keep the overlay
 * up and poll again after a doubling delay.
 */
package br.com.callevik.gopaneltv

internal class MainActivityPollPairingStatusClosure(
    private val token: String,
    private val mainActivity: MainActivity
) : () -> Unit {
    override operator fun invoke() {
        try {
            when (ApiClient.pairingStatus(token)) {
                "PENDING_PAIRING" -> {
                    // Resetting the delay here means a successful response ends any backoff left
                    // from earlier failures.
                    mainActivity.pairingRetryDelayMs = MainActivity.BASE_RETRY_MS
                    mainActivity.showOverlay(
                        mainActivity.pairingCode,
                        mainActivity.getString(R.string.pairing_waiting)
                    )
                    mainActivity.mainHandler.postDelayed(mainActivity.pollRunnable, MainActivity.POLL_INTERVAL_MS)
                }

                else -> {
                    mainActivity.pairingRetryDelayMs = MainActivity.BASE_RETRY_MS
                    mainActivity.pairingCode = null
                    mainActivity.loadConfig(silent = false)
                }
            }
        } catch (e: ApiException) {
            if (e.code == 401) {
                mainActivity.prefsRepo.clearDeviceToken()
                mainActivity.currentToken = null
                mainActivity.pairingCode = null
                mainActivity.deviceSocket?.disconnect()
                mainActivity.deviceSocket = null
                mainActivity.mainHandler.post { mainActivity.runPairingInit() }
            } else {
                // backoff exponencial, limitado a 60 s
                val delay = mainActivity.pairingRetryDelayMs
                mainActivity.pairingRetryDelayMs = (mainActivity.pairingRetryDelayMs * 2).coerceAtMost(MainActivity.MAX_RETRY_MS)
                mainActivity.showOverlay(
                    mainActivity.pairingCode,
                    mainActivity.getString(R.string.pairing_waiting)
                )
                mainActivity.mainHandler.postDelayed(mainActivity.pollRunnable, delay)
            }
        } catch (e: Exception) {
            val delay = mainActivity.pairingRetryDelayMs
            mainActivity.pairingRetryDelayMs = (mainActivity.pairingRetryDelayMs * 2).coerceAtMost(MainActivity.MAX_RETRY_MS)
            mainActivity.showOverlay(
                mainActivity.pairingCode,
                mainActivity.getString(R.string.pairing_waiting)
            )
            mainActivity.mainHandler.postDelayed(mainActivity.pollRunnable, delay)
        }
    }
}
