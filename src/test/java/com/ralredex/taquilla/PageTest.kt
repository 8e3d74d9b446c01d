/*
 * Drives the WebViewClient that the activity installs, calling its callbacks as the WebView would.
 * It checks navigation decisions, the progress, page and error views, retry, and recreation after
 * the renderer is lost. Requests are built by hand so each test picks the URL and the main-frame
 * flag. Outcomes are read from what Robolectric records: toasts, started activities, view
 * visibility and the WebView shadow's load and reload history.
 */
package com.ralredex.taquilla

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the URL and the main-frame flag vary per call; every request claims a user gesture and
     * a plain GET with no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reads back the client the activity set on its WebView, so tests call exactly what the
     * WebView would.
     */
    private val MainActivity.client: WebViewClient get() = shadowOf(webView).webViewClient

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun navigationStaysOnTheAppOriginOpensWhatsAppOutsideAndBlocksTheRest() {
        val activity = startApp()
        val client = activity.client

        // Returning false leaves the load to the WebView. The test expects this for a same-origin
        // main-frame URL and for a subframe from another origin, with no toast for either.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.example/ventas")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://ads.example/", mainFrame = false)))
        assertEquals(0, ShadowToast.shownToastCount())

        // A WhatsApp link is taken over (true) and handed to an ACTION_VIEW intent carrying the
        // same URI; nextStartedActivity pops that intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://wa.me/34600000000")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://wa.me/34600000000"), opened.data)

        // Any other origin is taken over and answered with the navigation_blocked toast. The null
        // check holds only because the WhatsApp intent was already popped above.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/")))
        assertEquals(app.getString(R.string.navigation_blocked), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun whatsAppLinkWithNothingToOpenItSaysSo() {
        val activity = startApp()
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which sends WhatsAppLauncher down its toast path.
        shadowOf(app).checkActivities(true)

        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://api.whatsapp.com/send?phone=34600000000")))

        assertEquals(app.getString(R.string.whatsapp_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadingStateShowsProgressThenThePageOrTheErrorAndRetryLoadsAgain() {
        val activity = startApp()
        val client = activity.client
        val webView = activity.webView
        // onPageStarted shows the progress view; onPageFinished hides it and shows the WebView
        // again.
        client.onPageStarted(webView, "https://app.example/home_mobile", null)
        assertTrue(activity.shown(R.id.progress))
        client.onPageFinished(webView, "https://app.example/home_mobile")
        assertFalse(activity.shown(R.id.progress))
        assertTrue(activity.shown(R.id.web_view))

        client.onPageStarted(webView, "https://app.example/home_mobile", null)
        // An error for a subresource (mainFrame false) leaves the error view hidden. Only a
        // main-frame error, once the page finishes, swaps the WebView for the error view.
        client.onReceivedError(webView, request("https://app.example/logo.png", mainFrame = false), error)
        assertFalse(activity.shown(R.id.error_view))
        client.onReceivedError(webView, request("https://app.example/home_mobile"), error)
        client.onPageFinished(webView, "https://app.example/home_mobile")
        assertTrue(activity.shown(R.id.error_view))
        assertFalse(activity.shown(R.id.web_view))

        // Retry hides the error view and calls reload() once. After the WebView moves to
        // about:blank, the test expects retry to leave the start URL as the last one loaded.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertFalse(activity.shown(R.id.error_view))
        assertEquals(1, shadowOf(webView).reloadInvocations)

        webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals("https://app.example/home_mobile", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun goneRenderProcessRecreatesTheActivity() {
        // Built through a controller so that controller.get() can return the new instance after
        // the activity is recreated.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get()

        // Returning true tells the WebView the app handled the loss. idle() then runs the main
        // looper's pending work, after which the first instance is destroyed and the controller
        // holds another one.
        assertTrue(first.client.onRenderProcessGone(first.webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(first.isDestroyed)
        assertNotSame(first, controller.get())
    }

    /**
     * The same error is used for both onReceivedError calls; only the request's main-frame flag
     * decides whether the error view shows.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
}
