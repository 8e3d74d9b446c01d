package com.ralredex.taquilla

import android.app.AlertDialog
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// androidx.webkit reads the provider's features once per Robolectric sandbox: the extra
// instrumented package gives this class a sandbox of its own, where nothing has read them yet.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.chromium.support_lib_glue"])
class UnsupportedWebViewTest {

    @Test
    fun webViewWithoutTheShellFeaturesShowsTheUnsupportedDialogAndLoadsNothing() {
        SupportLibReflectionUtil.supportedFeatures = arrayOf("WEB_MESSAGE_LISTENER")
        val activity = startApp()

        assertEquals(null, shadowOf(activity.webView).lastLoadedUrl)
        val dialog = shownDialog()!!
        assertEquals(activity.getString(R.string.webview_unsupported_title), shadowOf(dialog).title)
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
