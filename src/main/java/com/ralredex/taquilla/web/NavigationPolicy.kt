package com.ralredex.taquilla.web

/**
 * Decides which URLs may be loaded inside the app's WebView.
 *
 * The contract is fail-closed: the only URLs loaded inside the WebView are
 * the ones with the exact Origin of the app; links to the explicit WhatsApp
 * hosts are opened externally. Everything else is blocked.
 *
 * This policy operates exclusively over the serialized URL that the WebView
 * is about to load. It does not inspect DOM content: its scope is deciding
 * where the navigation goes.
 *
 * @param startUrl The absolute http(s) URL the app starts on.
 */
class NavigationPolicy(startUrl: String) {

    /** The only origin that will load inside the WebView. */
    val allowedOrigin: Origin = requireNotNull(Origin.parse(startUrl)) {
        "The start URL must be an absolute http(s) URL"
    }

    /** Determines the fate of the navigation to [url]. */
    fun decide(url: String?): NavigationDecision {
        // Null, relative, non-http(s) or unparsable URLs yield no origin and are blocked.
        val origin = Origin.parse(url) ?: return NavigationDecision.BLOCK
        return when {
            origin == allowedOrigin -> NavigationDecision.ALLOW
            isExternalLink(origin) -> NavigationDecision.OPEN_EXTERNALLY
            else -> NavigationDecision.BLOCK
        }
    }

    private fun isExternalLink(origin: Origin): Boolean =
        origin.scheme == HTTPS_SCHEME && origin.port == HTTPS_PORT &&
            origin.host in EXTERNAL_LINK_HOSTS

    private companion object {
        const val HTTPS_SCHEME = "https"
        const val HTTPS_PORT = 443
    }
}
