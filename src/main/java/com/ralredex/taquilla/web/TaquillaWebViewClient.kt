package com.ralredex.taquilla.web

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Applies the navigation policy [NavigationPolicy] to every main-frame navigation
 * requested from the WebView and relays rendering events to listeners.
 *
 * The policy only decides **where** the navigation goes, never its content.
 */
class TaquillaWebViewClient(
    private val navigationPolicy: NavigationPolicy,
    private val events: PageEvents,
) : WebViewClient() {

    /**
     * Allows the same-origin navigation (returns `false`, the WebView loads it
     * as usual) and intercepts external links and blocked navigations by
     * returning `true`.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only main-frame navigations are checked; subframes load without intervention.
        if (!request.isForMainFrame) return false
        // Returning false lets the WebView load the URL itself; returning true cancels the load in
        // this WebView.
        return when (navigationPolicy.decide(request.url.toString())) {
            NavigationDecision.ALLOW -> false
            NavigationDecision.OPEN_EXTERNALLY -> {
                events.onExternalLink(request.url)
                true
            }
            NavigationDecision.BLOCK -> {
                events.onNavigationBlocked()
                true
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        events.onLoadStarted()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        events.onLoadFinished()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame failures are reported; a failing image or script leaves the page in
        // place.
        if (request.isForMainFrame) events.onLoadFailed()
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        Log.e(TAG, "The WebView render process is gone")
        events.onRenderProcessGone()
        // Returning true keeps the app process alive after the render process dies; this WebView
        // can no longer be used afterwards.
        return true
    }

    private companion object {
        const val TAG = "TaquillaWebViewClient"
    }
}
