package com.ralredex.taquilla.web

import android.net.Uri

/**
 * Receives the page and navigation events of the WebView.
 */
interface PageEvents {
    /** A page load has started. */
    fun onLoadStarted()

    /** A page load has finished. */
    fun onLoadFinished()

    /** A main-frame load has failed. */
    fun onLoadFailed()

    /** A navigation outside the app's origin has been blocked. */
    fun onNavigationBlocked()

    /** The WebView's render process is gone. */
    fun onRenderProcessGone()

    /** A link to an external host must be opened outside the WebView. */
    fun onExternalLink(uri: Uri)
}
