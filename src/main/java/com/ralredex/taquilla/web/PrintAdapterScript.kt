package com.ralredex.taquilla.web

import android.content.Context

/**
 * Loads the page's printing bridge script, injected into the WebView,
 * from the app's assets.
 */
object PrintAdapterScript {

    /**
     * Reads the whole asset as UTF-8; a missing asset throws IOException.
     */
    fun load(context: Context): String =
        context.assets.open(PRINT_ADAPTER_ASSET).bufferedReader().use { it.readText() }
}
