/*
 * Checks what a plain start of MainActivity leaves on its WebView. The start URL is loaded.
 * Exactly one message listener and one document-start script are registered, both limited to the
 * start URL's origin. The script's source equals the print-adapter.js asset.
 */
package com.ralredex.taquilla

import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun startLoadsTheStartUrlWithTheBridgeAndScriptOnItsOrigin() {
        val activity = startApp()
        val webView = activity.webView

        assertEquals("https://app.example/home_mobile", shadowOf(webView).lastLoadedUrl)
        // single() fails unless exactly one listener was registered, so registering the bridge
        // twice would also fail this test.
        val listener = SupportLibReflectionUtil.listeners(webView).single()
        assertEquals("taquillaShell", listener.name)
        assertEquals(setOf("https://app.example"), listener.originRules)
        val script = SupportLibReflectionUtil.scripts(webView).single()
        assertEquals(setOf("https://app.example"), script.originRules)
        assertEquals(activity.assets.open("print-adapter.js").bufferedReader().readText(), script.source)
    }
}
