/*
 * Fetches the device config for the token, then shows its panels or a waiting overlay and, on
 * success, re-arms the periodic refresh; a 401 wipes the stored token and socket and restarts
 * pairing, while other failures go to a retry.
 */
package br.com.callevik.gopaneltv

internal class MainActivityLoadConfigClosure(
    private val token: String,
    private val mainActivity: MainActivity,
    private val silent: Boolean
) : () -> Unit {
    override operator fun invoke() {
        try {
            val config = ApiClient.getConfig(token)
            mainActivity.onConfigRetrySuccess()
            mainActivity.ensureSocketConnected(token)
            // With silent set, an unconfigured or panel-less config leaves the current screen
            // untouched instead of showing the waiting overlay.
            if (!config.configured || config.panels.isEmpty()) {
                if (!silent) {
                    mainActivity.showOverlay(null, mainActivity.getString(R.string.config_waiting))
                }
            } else {
                mainActivity.showPanels(config)
            }
            // Removing before posting keeps at most one pending refresh, so repeated loads don't
            // stack timers.
            mainActivity.mainHandler.removeCallbacks(mainActivity.refreshConfigRunnable)
            mainActivity.mainHandler.postDelayed(mainActivity.refreshConfigRunnable, MainActivity.CONFIG_REFRESH_MS)
        } catch (e: ApiException) {
            if (e.code == 401) {
                mainActivity.prefsRepo.clearDeviceToken()
                mainActivity.currentToken = null
                mainActivity.deviceSocket?.disconnect()
                mainActivity.deviceSocket = null
                mainActivity.mainHandler.post { mainActivity.runPairingInit() }
            } else {
                mainActivity.scheduleConfigRetry(silent, e.message ?: e.toString())
            }
        } catch (e: Exception) {
            mainActivity.scheduleConfigRetry(silent, e.message ?: e.toString())
        }
    }
}
