/*
 * Runs the single full-screen kiosk screen. It builds two side-by-side panel slots and a black
 * pairing overlay in code, then either starts pairing (no stored token) or loads the device config
 * directly. Network work runs on plain background threads and returns to the UI through
 * mainHandler, which drops messages once the activity is destroyed. Pairing init stores the token,
 * shows the code with a per-second countdown and schedules status polls; config loads reuse the
 * token and, on failure, back off from BASE_RETRY_MS, doubling up to MAX_RETRY_MS. A device
 * socket, connected at most once, triggers silent config reloads, and an uncaught-exception
 * handler schedules a relaunch through AlarmManager before ending the process.
 */
package br.com.callevik.gopaneltv

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.system.exitProcess

/**
 * Activity única do modo kiosk. Responsabilidades:
 *  - Sobe os painéis via [KdsPanelController].
 *  - Cuida do fluxo de pareamento:
 *      1. sem token guardado → pairing init gera `device_token` + `pairing_code`
 *      2. exibe o código com contagem regressiva até expirar
 *      3. poll a cada 5s do status do pareamento
 *      4. carrega a config do dispositivo e mostra os painéis
 *  - Esconde a system ui, mantém a tela acordada e, se o app crashar,
 *    agenda um restart.
 */
class MainActivity : Activity() {

    // Threads de rede ainda em voo postam aqui mesmo após o onDestroy: nada mais roda depois dele.
    internal val mainHandler = object : Handler(Looper.getMainLooper()) {
        // Every post, postDelayed and Runnable in this activity passes through dispatchMessage, so
        // this one check covers all of them.
        override fun dispatchMessage(msg: Message) {
            if (!isDestroyed) super.dispatchMessage(msg)
        }
    }
    /**
     * Assigned in onCreate before the pairing flow reads it; deviceToken and installId are also
     * read and written from background threads.
     */
    internal lateinit var prefsRepo: PrefsRepo

    // View hierarchy
    private lateinit var overlay: LinearLayout
    /**
     * Only the code, status and countdown views change after the build; the title and instruction
     * views stay static.
     */
    private lateinit var overlayCodeText: TextView
    private lateinit var overlayStatusText: TextView
    private lateinit var overlayCountdownText: TextView
    private lateinit var panelsRow: LinearLayout
    /**
     * Always exactly two containers, created in buildViews; showPanels indexes into it with
     * positions clamped to 0..1.
     */
    private lateinit var panelContainers: List<FrameLayout>

    /**
     * Keyed by the panel position as given in the config; a controller is created the first time a
     * key is seen, reused on later configs, and destroyed in onDestroy.
     */
    private val panelControllers = mutableMapOf<Int, KdsPanelController>()

    // Pairing state
    internal var currentToken: String? = null
    /**
     * updateCountdown also reads this, and a null value hides the countdown.
     */
    internal var pairingCode: String? = null
    /**
     * Epoch millis from the pairing init response; pollPairingStatus requests a new code once the
     * clock reaches it.
     */
    private var pairingExpiresAtMillis: Long = 0L

    // Backoff para erros de rede no pairing/init.
    internal var pairingRetryDelayMs: Long = BASE_RETRY_MS

    // Backoff separado para config: reset quando o config volta.
    private var configRetryDelayMs: Long = BASE_RETRY_MS

    // Socket do dispositivo; seus eventos recarregam a config.
    internal var deviceSocket: DeviceSocket? = null

    /**
     * Order matters here: the crash handler goes in first, prefsRepo must exist before the pairing
     * flow reads it, and buildViews must run before showOverlay touches the overlay views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installCrashRecovery()
        prefsRepo = PrefsRepo(this)

        // Mantém tela acordada — imperativo para displays permanentes.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        buildViews()
        // Runs on every onCreate, including relaunches after a crash restart.
        startForegroundService(Intent(this, KioskForegroundService::class.java))
        startOrResumePairingFlow()
    }

    /**
     * Runs on every resume, so coming back from any other screen hides the system bars again and
     * retries lock task mode.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUi()
        tryEnterKioskMode()
    }

    /**
     * The bars can reappear while focus is elsewhere; regaining focus hides them again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    override fun onDestroy() {
        // The handler queue is cleared first, so pending polls, retries and countdown ticks are
        // dropped before the socket and panel controllers are torn down.
        mainHandler.removeCallbacksAndMessages(null)
        deviceSocket?.disconnect()
        panelControllers.values.forEach { it.destroy() }
        super.onDestroy()
    }

    // --------------------------------------------------------------------------------------
    // View building (sem XML)
    // --------------------------------------------------------------------------------------

    private fun buildViews() {
        // The overlay is added after panelsRow, so it is drawn on top; visibility toggles decide
        // which of the two is seen.
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        panelsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Hidden until showPanels receives a config.
            visibility = View.GONE
        }

        panelContainers = List(2) { makePanelContainer() }.also { list ->
            list.forEach { panelsRow.addView(it) }
        }
        root.addView(panelsRow)

        overlay = buildOverlay()
        root.addView(overlay)

        setContentView(root)
    }

    /**
     * Width 0 with weight 1 splits the row evenly, so each of the two containers gets half the
     * screen width.
     */
    private fun makePanelContainer(): FrameLayout = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
    }

    private fun buildOverlay(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        addView(TextView(this@MainActivity).apply {
            text = getString(R.string.pairing_title)
            setTextColor(Color.WHITE)
            textSize = 28f
            gravity = Gravity.CENTER
        })
        addView(TextView(this@MainActivity).apply {
            text = getString(R.string.pairing_instructions)
            setTextColor(Color.LTGRAY)
            textSize = 18f
            gravity = Gravity.CENTER
            // setPadding takes raw pixels, not dp.
            setPadding(0, 24, 0, 24)
        })
        overlayCodeText = TextView(this@MainActivity).apply {
            setTextColor(Color.WHITE)
            textSize = 64f
            gravity = Gravity.CENTER
        }
        addView(overlayCodeText)
        overlayStatusText = TextView(this@MainActivity).apply {
            setTextColor(Color.GRAY)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 0)
        }
        addView(overlayStatusText)
        overlayCountdownText = TextView(this@MainActivity).apply {
            setTextColor(Color.LTGRAY)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 0)
        }
        addView(overlayCountdownText)
    }

    // --------------------------------------------------------------------------------------
    // Estado: overlay (pareamento/erro) vs painéis (configurado)
    // --------------------------------------------------------------------------------------

    internal fun showOverlay(code: String?, status: String) {
        // Wrapped in a post so background threads can call this; the views are only touched on the
        // main thread.
        mainHandler.post {
            overlayCodeText.text = code ?: ""
            overlayCodeText.visibility = if (code != null) View.VISIBLE else View.GONE
            overlayStatusText.text = status
            overlay.visibility = View.VISIBLE
            panelsRow.visibility = View.GONE
        }
        // With a code, a countdown tick is queued. Without one, the tick chain is cancelled and
        // the timer hidden; for example, loadConfig calls showOverlay(null, ...) and the timer
        // disappears.
        if (code != null) {
            mainHandler.post { updateCountdown() }
        } else {
            mainHandler.removeCallbacks(countdownRunnable)
            mainHandler.post { overlayCountdownText.visibility = View.GONE }
        }
    }

    /**
     * A single shared instance, so removeCallbacks can find and cancel the pending tick.
     */
    private val countdownRunnable = Runnable { updateCountdown() }

    private fun updateCountdown() {
        // Removing first keeps only one tick chain alive, even when showOverlay queues an extra
        // updateCountdown.
        mainHandler.removeCallbacks(countdownRunnable)
        val code = pairingCode
        if (code == null) {
            overlayCountdownText.visibility = View.GONE
            return
        }
        // Example: an expiry 125,500 ms away gives totalSec 125, shown as 2 min 5 s. A past expiry
        // clamps to 0 and shows the expires-soon text instead.
        val remainingMs = (pairingExpiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        if (remainingMs <= 0) {
            overlayCountdownText.text = getString(R.string.pairing_expires_soon)
        } else {
            val totalSec = remainingMs / 1000L
            val min = totalSec / 60L
            val sec = totalSec % 60L
            overlayCountdownText.text = getString(R.string.pairing_expires_in, min, sec)
        }
        overlayCountdownText.visibility = View.VISIBLE
        // Reschedules itself every second until pairingCode becomes null or the handler queue is
        // cleared.
        mainHandler.postDelayed(countdownRunnable, 1000L)
    }

    internal fun showPanels(config: DeviceConfig) {
        mainHandler.post {
            overlay.visibility = View.GONE
            panelsRow.visibility = View.VISIBLE
            // At most two panels are used. A position outside 0..1 is clamped, so position 5 lands
            // in container 1.
            config.panels.take(panelContainers.size).forEach { panel ->
                val container = panelContainers[panel.position.coerceIn(0, panelContainers.size - 1)]
                // The lookup uses the unclamped position; an existing controller only receives the
                // new url and refresh interval.
                val existing = panelControllers[panel.position]
                if (existing == null) {
                    val controller = KdsPanelController(this, container)
                    panelControllers[panel.position] = controller
                    controller.applyConfig(panel.url, panel.refreshIntervalSec)
                } else {
                    existing.applyConfig(panel.url, panel.refreshIntervalSec)
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // Modo kiosk
    // --------------------------------------------------------------------------------------

    private fun hideSystemUi() {
        // IMMERSIVE_STICKY lets the bars show briefly after a swipe and then hide again on their
        // own; the LAYOUT flags lay content out as if the bars were absent, so it does not jump.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    private fun tryEnterKioskMode() {
        try {
            // startLockTask can throw when locking is not permitted; the failure is only logged
            // and the screen keeps running without pinning.
            startLockTask()
        } catch (e: Exception) {
            Log.w(TAG, "Lock task indisponível (dispositivo não é Device Owner): ${e.message}")
        }
    }

    // --------------------------------------------------------------------------------------
    // Pareamento + config
    // --------------------------------------------------------------------------------------

    private fun startOrResumePairingFlow() {
        val storedToken = prefsRepo.deviceToken
        if (storedToken == null) {
            runPairingInit()
        } else {
            // Já tem token guardado — vai direto para a config.
            currentToken = storedToken
            // silent = false shows the config-waiting overlay while the load runs.
            loadConfig(silent = false)
        }
    }

    internal fun runPairingInit() {
        // Cancels any pending poll, so only one poll chain is left after this init.
        mainHandler.removeCallbacks(pollRunnable)
        // Shows the previous code, if there is one, while the request is in flight.
        showOverlay(pairingCode, getString(R.string.pairing_waiting))
        runAsync {
            try {
                val response = ApiClient.pairingInit(
                    serialNumber = prefsRepo.installId,
                    model = Build.MODEL,
                    osVersion = Build.VERSION.RELEASE,
                )
                // Persiste o token novo (ou confirma o existente).
                response.deviceToken?.let { prefsRepo.deviceToken = it }
                // Read back from prefs, so a response without a token keeps the one already
                // stored.
                currentToken = prefsRepo.deviceToken
                pairingCode = response.pairingCode
                pairingExpiresAtMillis = response.expiresAtMillis
                // A successful init resets the pairing backoff.
                pairingRetryDelayMs = BASE_RETRY_MS

                showOverlay(pairingCode, getString(R.string.pairing_waiting))
                // Schedules the first status poll POLL_INTERVAL_MS after the code is shown.
                mainHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS)
                // ensureSocketConnected returns early once a socket exists, so repeated inits do
                // not open another.
                currentToken?.let { ensureSocketConnected(it) }
            } catch (e: Exception) {
                showOverlay(pairingCode, getString(R.string.error_prefix, e.message ?: e.toString()))
                val delay = pairingRetryDelayMs
                // Each failure doubles the delay: 5 s, 10 s, 20 s, 40 s, then 60 s from there on.
                pairingRetryDelayMs = (pairingRetryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
                mainHandler.postDelayed({ runPairingInit() }, delay)
            }
        }
    }

    internal val pollRunnable = Runnable { pollPairingStatus() }

    private fun pollPairingStatus() {
        // With no token there is nothing to poll, so pairing starts over.
        val token = currentToken ?: run {
            runPairingInit()
            return
        }
        // Expirou local — pede um código novo.
        if (System.currentTimeMillis() >= pairingExpiresAtMillis) {
            runPairingInit()
            return
        }
        // The status request runs on a background thread with the captured token and this
        // activity.
        runAsync(MainActivityPollPairingStatusClosure(token, this))
    }

    /**
     * Kept as one instance, so it can be posted and removed by reference.
     */
    internal val refreshConfigRunnable = Runnable { loadConfig(silent = true) }

    internal fun loadConfig(silent: Boolean) {
        // Falls back to the stored token when currentToken is unset; with neither, pairing
        // restarts.
        val token = currentToken ?: prefsRepo.deviceToken ?: run {
            runPairingInit()
            return
        }
        // Silent loads leave whatever is on screen untouched.
        if (!silent) {
            showOverlay(null, getString(R.string.config_waiting))
        }
        runAsync(MainActivityLoadConfigClosure(token, this, silent))
    }

    /**
     * Silent failures keep the current screen and only retry. The delay doubles like the pairing
     * one, 5 s up to 60 s, and only onConfigRetrySuccess resets it.
     */
    internal fun scheduleConfigRetry(silent: Boolean, errorMessage: String) {
        if (!silent) {
            showOverlay(null, getString(R.string.error_prefix, errorMessage))
        }
        val delay = configRetryDelayMs
        configRetryDelayMs = (2 * configRetryDelayMs).coerceAtMost(MAX_RETRY_MS)
        // The retry keeps the same silent flag as the failed load.
        mainHandler.postDelayed({ loadConfig(silent) }, delay)
    }

    internal fun onConfigRetrySuccess() {
        configRetryDelayMs = BASE_RETRY_MS
    }

    /** Tenta conectar o socket uma vez (idempotente); nunca depois do onDestroy. */
    internal fun ensureSocketConnected(token: String) {
        // A second call, or any call after onDestroy, does nothing.
        if (deviceSocket != null || isDestroyed) return
        // Both a new connection and a config-update event trigger a silent reload.
        deviceSocket = DeviceSocket(
            onConnected = { loadConfig(silent = true) },
            onConfigUpdated = { loadConfig(silent = true) }
        ).also { it.connect(token) }
    }

    // --------------------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------------------

    private fun runAsync(block: () -> Unit) {
        // Each call starts a new raw thread. Results reach the UI only through mainHandler, which
        // showOverlay and showPanels post to.
        Thread { block() }.start()
    }

    /**
     * Cobre crashes não-tratados: agenda um restart via AlarmManager para a Activity
     * reentrar no fluxo de pareamento, usando o token persistido se existir.
     */
    private fun installCrashRecovery() {
        // The prior handler is kept, so the platform's default crash handling still runs after the
        // restart is scheduled.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught exception, agendando reinício", throwable)
            try {
                scheduleRestart()
            } finally {
                // This sits in finally, so the process is ended even if scheduling the restart
                // throws.
                previous?.uncaughtException(thread, throwable)
                // killProcess followed by exitProcess makes sure the process ends, so the alarm
                // starts a fresh one.
                Process.killProcess(Process.myPid())
                exitProcess(1)
            }
        }
    }

    private fun scheduleRestart() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK lets the alarm start the activity outside an existing task, and CLEAR_TOP
            // drops any activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 0 with FLAG_ONE_SHOT, so the intent fires once; FLAG_IMMUTABLE is required
        // for PendingIntents on newer Android versions.
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle can fire during Doze, and RTC_WAKEUP wakes the device
        // RESTART_DELAY_MS (2 s) after the crash.
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + RESTART_DELAY_MS,
            pending
        )
    }

    companion object {
        private const val TAG = "MainActivity"
        internal const val POLL_INTERVAL_MS = 5_000L
        internal const val CONFIG_REFRESH_MS = 5L * 60L * 1000L // refresca config a cada 5 min
        internal const val BASE_RETRY_MS = 5_000L
        /**
         * The cap shared by the pairing and config backoff.
         */
        internal const val MAX_RETRY_MS = 60_000L
        private const val RESTART_DELAY_MS = 2_000L
    }
}
