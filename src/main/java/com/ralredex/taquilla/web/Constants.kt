package com.ralredex.taquilla.web

/** Asset that maps the page's printing onto the Android system print service. */
internal const val PRINT_ADAPTER_ASSET = "print-adapter.js"

/**
 * Hosts whose links are opened outside the WebView. They are never allowed
 * to load inside the WebView; navigation to them is intercepted and handed
 * over to [PageEvents.onExternalLink].
 */
internal val EXTERNAL_LINK_HOSTS: Set<String> = setOf("wa.me", "api.whatsapp.com")
