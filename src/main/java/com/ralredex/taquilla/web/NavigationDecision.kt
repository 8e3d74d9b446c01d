package com.ralredex.taquilla.web

/** Possible resolutions for a navigation requested from the WebView. */
enum class NavigationDecision {
    /** The navigation is same-origin: the WebView can load it. */
    ALLOW,

    /** External link that must be opened outside the WebView. */
    OPEN_EXTERNALLY,

    /** Navigation outside any allowed domain. The WebView must ignore it. */
    BLOCK,
}
