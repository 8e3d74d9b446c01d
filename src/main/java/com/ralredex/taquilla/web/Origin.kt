package com.ralredex.taquilla.web

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * A web origin (scheme, host, port).
 *
 * Same-origin is decided by exact comparison of these three values: a
 * different port with the same host counts as a different origin.
 */
data class Origin(val scheme: String, val host: String, val port: Int) {

    /**
     * Serializes this origin as `scheme://host[:port]`.
     *
     * The default port of the scheme is omitted.
     */
    fun toRule(): String {
        val portSuffix = if (port == defaultPortOf(scheme)) "" else ":$port"
        return "$scheme://$host$portSuffix"
    }

    companion object {
        /**
         * Parses the origin of an absolute URL.
         *
         * The scheme and host are lowercased so they compare
         * case-insensitively. The port is the effective one: when
         * not specified, the default port of the scheme is used.
         *
         * @return the origin of [url], or `null` if the URL is not a valid
         * absolute http(s) URL or if it uses other schemes.
         */
        fun parse(url: String?): Origin? {
            if (url == null) return null
            // Only the scheme and authority are parsed; path, query and
            // fragment are ignored.
            val authority = SCHEME_AND_AUTHORITY.find(url)?.value ?: return null
            val uri = try {
                URI(authority)
            } catch (exception: URISyntaxException) {
                return null
            }
            // Locale.ROOT keeps lowercasing independent of the device locale.
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
            // java.net.URI leaves the host null when the authority isn't a valid server-based one;
            // such URLs are rejected below.
            val host = uri.host?.lowercase(Locale.ROOT)
            if (scheme != HTTP_SCHEME && scheme != HTTPS_SCHEME) return null
            // Authorities carrying user info (user@host) are rejected instead of being compared by
            // host alone.
            if (host.isNullOrEmpty() || uri.userInfo != null) return null
            val port = if (uri.port == -1) defaultPortOf(scheme) else uri.port
            return Origin(scheme, host, port)
        }

        private fun defaultPortOf(scheme: String): Int =
            if (scheme == HTTPS_SCHEME) HTTPS_DEFAULT_PORT else HTTP_DEFAULT_PORT

        private const val HTTP_SCHEME = "http"
        private const val HTTPS_SCHEME = "https"
        private const val HTTPS_DEFAULT_PORT = 443
        private const val HTTP_DEFAULT_PORT = 80

        /** Absolute URL prefix: scheme plus authority (host[:port]). */
        private val SCHEME_AND_AUTHORITY =
            Regex("""^([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)""")
    }
}
