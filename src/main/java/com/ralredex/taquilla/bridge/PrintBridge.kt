package com.ralredex.taquilla.bridge

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.ralredex.taquilla.web.Origin

/** A ticket request that passed origin and message validation. */
data class PrintRequest(val text: String)

/**
 * Handles messages posted to the `window.taquillaShell` object. Every incoming message is checked
 * for origin and shape before it is reported to [actions].
 */
class PrintBridge(
    private val allowedOrigin: Origin,
    private val actions: BridgeActions,
) : WebViewCompat.WebMessageListener {

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // Both checks must pass: a subframe is ignored even when its origin equals allowedOrigin.
        if (!isMainFrame || Origin.parse(sourceOrigin.toString()) != allowedOrigin) {
            Log.w(TAG, "Ignored a message from an untrusted frame")
            return
        }
        // Only string messages reach the parser; other message types are dropped without reading
        // their data.
        if (message.type != WebMessageCompat.TYPE_STRING) {
            Log.w(TAG, "Ignored a message that is not a string")
            return
        }
        // Rejections log only the reason, never the message text.
        when (val parsed = BridgeMessageParser.parse(message.data)) {
            is BridgeParseResult.Rejected -> Log.w(TAG, "Ignored an invalid message: ${parsed.reason}")
            is BridgeParseResult.Accepted -> actions.onPrint(parsed.request.text)
        }
    }

    private companion object {
        const val TAG = "PrintBridge"
    }
}
