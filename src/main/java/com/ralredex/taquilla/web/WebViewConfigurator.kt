package com.ralredex.taquilla.web

import android.webkit.CookieManager
import android.webkit.WebView

/** Applies the WebView settings the web app needs. */
object WebViewConfigurator {

    fun configure(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Cookies keep the web session; MainActivity flushes them on pause.
        CookieManager.getInstance().setAcceptCookie(true)
    }
}
