/*
 * Table-driven checks of decide(): a URL on the start URL's origin is allowed, WhatsApp links over
 * https are opened externally, and everything else is blocked. The start URL must itself have an
 * origin for the constructor to succeed.
 */
package com.ralredex.taquilla.web

import com.ralredex.taquilla.web.NavigationDecision.ALLOW
import com.ralredex.taquilla.web.NavigationDecision.BLOCK
import com.ralredex.taquilla.web.NavigationDecision.OPEN_EXTERNALLY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NavigationPolicyTest {
    private val policy = NavigationPolicy("https://app.example/home_mobile")

    /**
     * Each URL is the assertion message, so a failure names the URL that got the wrong decision.
     */
    private fun assertDecisions(expected: NavigationDecision, vararg urls: String?) =
        urls.forEach { assertEquals(it, expected, policy.decide(it)) }

    @Test
    fun originComparesSchemeHostAndEffectivePort() {
        assertEquals(Origin("https", "app.example", 443), policy.allowedOrigin)
        assertEquals("https://app.example", policy.allowedOrigin.toRule())
        // Scheme and host are lower-cased. 443 is https's effective port and is left out of the
        // rule, while a non-default port such as 8080 is kept.
        assertEquals("http://app.example:8080", Origin.parse("HTTP://App.Example:8080/x")?.toRule())
        assertDecisions(ALLOW, "https://app.example/ventas?x=1#y", "https://app.example:443/", "HTTPS://APP.EXAMPLE/Home")
        // A different scheme, a different port, a subdomain, or a host that merely starts with the
        // allowed host are all blocked.
        assertDecisions(BLOCK, "http://app.example/", "https://app.example:8443/", "https://sub.app.example/", "https://app.example.evil.com/")
    }

    @Test
    fun refusesUserInfoNonHttpSchemesAndUrlsWithoutAnOrigin() {
        // User info is blocked even on the allowed host. Relative, empty and null URLs have no
        // origin and are blocked.
        assertDecisions(
            BLOCK, "https://user@app.example/", "https://user:pw@app.example/", "javascript:alert(1)",
            "file:///sdcard/x.html", "intent://app.example/#Intent;end", "whatsapp://send?phone=1",
            "/home_mobile", "", null,
        )
        assertThrows(IllegalArgumentException::class.java) { NavigationPolicy("app.example/home") }
    }

    @Test
    fun opensWhatsAppOnlyOverHttpsOnPort443() {
        assertDecisions(OPEN_EXTERNALLY, "https://wa.me/34600000000", "https://api.whatsapp.com/send?phone=1", "https://WA.ME:443/1")
        assertDecisions(BLOCK, "http://wa.me/1", "https://wa.me:8443/1", "https://www.whatsapp.com/", "https://user@wa.me/1")
    }
}
