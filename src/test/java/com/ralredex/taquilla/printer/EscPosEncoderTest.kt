/*
 * Checks the encoder's output format: ESC @ (0x1B 0x40), then printable ASCII text ending in one
 * line feed and four blank feed lines. The tests cover how accents and symbols are transliterated,
 * how line breaks are normalised and which control characters are dropped.
 */
package com.ralredex.taquilla.printer

import org.junit.Assert.assertEquals
import org.junit.Test

class EscPosEncoderTest {
    /** The encoded job, with ESC @ checked and dropped. */
    private fun body(text: String): String {
        val bytes = EscPosEncoder.encode(text)
        assertEquals(listOf<Byte>(0x1B, 0x40), bytes.take(2))
        return String(bytes, 2, bytes.size - 2, Charsets.US_ASCII)
    }

    @Test
    fun endsTheTextWithOneLineFeedAndFourFeedLines() {
        assertEquals("A\n\n\n\n\n", body("A"))
        // A trailing newline is not doubled: "A" and "A\n" encode to the same bytes.
        assertEquals("A\n\n\n\n\n", body("A\n"))
    }

    @Test
    fun transliteratesToPrintableAscii() {
        // Accents are stripped to the base letter. Characters with no ASCII form each become one
        // "?", including the ticket emoji even though it is a surrogate pair of two chars.
        assertEquals("!Ano nino? ?Que? 5 ? ?\n\n\n\n\n", body("¡Año niño? ¿Qué? 5 € \uD83C\uDFAB"))
        assertEquals("AEIOUU c\n\n\n\n\n", body("ÁÉÍÓÚÜ ç"))
    }

    @Test
    fun normalizesLineBreaksAndDropsControlCharacters() {
        assertEquals("a\nb\nc\n\n\n\n\n", body("a\r\nb\rc"))
        // CRLF and a lone CR both become LF. A tab is kept, while BEL and DEL are removed.
        assertEquals("a\tb\n\n\n\n\n", body("a\tb\u0007\u007F"))
    }
}
