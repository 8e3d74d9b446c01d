package com.ralredex.taquilla

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start under its host here: Robolectric launches MainActivity with the WebView
 * provider's stand-in, and this prints what the screen then shows. Not part of the test run:
 * `mvn -q test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = startApp()
        val webView = activity.webView
        println("URL loaded: ${shadowOf(webView).lastLoadedUrl ?: "none"}")
        fun describe(view: View) {
            if (view.id != View.NO_ID) {
                val state = if (view.isShown) "visible" else "hidden"
                println("View ${activity.resources.getResourceEntryName(view.id)}: $state")
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { describe(view.getChildAt(it)) }
        }
        describe(activity.findViewById(R.id.root))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        println("Dialog: ${dialog?.let { shadowOf(it).title } ?: "none"}")
    }
}
