/*
 * Shows one panel URL in a single full-screen WebView inside the container; the WebView is created
 * lazily by the first applyConfig. All scheduling goes through one main-looper Handler: a periodic
 * reload that reschedules itself after each tick, a delayed retry after load errors, and a rebuild
 * when the renderer process dies. currentUrl and refreshIntervalSec are the state every one of
 * these paths reloads from. Calls belong on the main thread, as WebView requires, and destroy
 * cancels the periodic reload and releases the WebView.
 */
package br.com.callevik.gopaneltv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Gerencia um WebView de painel KDS em tela cheia dentro do [FrameLayout] fornecido.
 *
 * Cuida de tres coisas alem de simplesmente exibir a URL:
 * - habilitar cookies, inclusive de 3a parte, no WebView
 * - agendar um reload periodico conforme o `refreshIntervalSec` configurado no painel
 * - recriar o WebView do zero se o renderizador dele morrer
 */
class KdsPanelController(
  private val context: Context,
  private val container: FrameLayout,
) {

  private var webView: WebView? = null
  private var currentUrl: String? = null
  private var refreshIntervalSec: Int? = null

  private val handler = Handler(Looper.getMainLooper())
  private val reloadRunnable = Runnable { reloadTick() }

  fun applyConfig(url: String, refreshSec: Int?) {
    // The comparison runs before currentUrl is overwritten. With the same URL and a new interval,
    // only the schedule changes and the page is not reloaded.
    val urlChanged = url != currentUrl
    currentUrl = url
    refreshIntervalSec = refreshSec

    if (webView == null) {
      createWebView()
    }
    // So carrega do zero quando a URL realmente mudou.
    if (urlChanged) {
      webView?.loadUrl(url)
    }
    // Runs on every call so that a changed or removed interval replaces the pending reload.
    rescheduleReload()
  }

  private fun createWebView() {
    // Removes every child of the container, so the container is meant to hold only this WebView.
    container.removeAllViews()
    val wv = WebView(context).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    }
    configureSettings(wv)
    container.addView(wv)
    webView = wv
  }

  private fun configureSettings(wv: WebView) {
    wv.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      cacheMode = WebSettings.LOAD_DEFAULT
      loadWithOverviewMode = true
      useWideViewPort = true
      mediaPlaybackRequiresUserGesture = false
    }
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // Third-party cookie acceptance is set per WebView, so it is applied again to each instance
    // rebuilt after a crash.
    cm.setAcceptThirdPartyCookies(wv, true)

    wv.webChromeClient = WebChromeClient()

    wv.webViewClient = object : WebViewClient() {
      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Renderizador morreu: recria o WebView na main thread.
        handler.post { recreateAfterCrash() }
        return true
      }

      // The retry reads webView and currentUrl when it fires, so after destroy it does nothing,
      // and after a URL change it loads the new URL.
      override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        // Tenta carregar a URL atual de novo apos um intervalo.
        handler.postDelayed({
          val wv = webView ?: return@postDelayed
          val url = currentUrl ?: return@postDelayed
          wv.loadUrl(url)
        }, RETRY_ON_ERROR_MS)
      }
    }
  }

  private fun recreateAfterCrash() {
    webView?.let { old ->
      container.removeView(old)
      old.destroy()
    }
    webView = null
    createWebView()
    // currentUrl survives the rebuild, so the new WebView reopens the last configured page, and
    // the reload countdown restarts from now.
    currentUrl?.let { webView?.loadUrl(it) }
    rescheduleReload()
  }

  private fun rescheduleReload() {
    handler.removeCallbacks(reloadRunnable)
    val interval = refreshIntervalSec
    if (interval != null && interval > 0) {
      // For example, refreshIntervalSec = 30 posts the runnable 30,000 ms ahead; null, 0 or a
      // negative value leaves no reload pending.
      handler.postDelayed(reloadRunnable, interval * 1000L)
    }
  }

  private fun reloadTick() {
    // Reloads whatever page the WebView is showing, which can differ from currentUrl if the page
    // navigated away.
    webView?.reload()
    rescheduleReload()
  }

  fun destroy() {
    // Without this cancellation, reloadTick would keep rescheduling itself after teardown, even
    // though it has no WebView to reload.
    handler.removeCallbacks(reloadRunnable)
    webView?.let { wv ->
      container.removeView(wv)
      wv.destroy()
    }
    webView = null
  }

  companion object {
    private const val RETRY_ON_ERROR_MS = 8_000L
  }
}
