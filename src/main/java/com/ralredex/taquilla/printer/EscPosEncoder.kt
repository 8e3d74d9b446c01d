package com.ralredex.taquilla.printer

import java.text.Normalizer

/**
 * Converts a plain-text ticket into the byte stream a generic ESC/POS thermal printer expects,
 * starting from the printer's default code page.
 *
 * Accents and a few common symbols are transliterated to plain ASCII instead of being sent to
 * printers that do not understand Unicode. Encoding is a pure function of its input.
 */
object EscPosEncoder {

    /** ESC @ — initialize printer. */
    private val INITIALIZE = byteArrayOf(0x1B, 0x40)

    private const val LINE_FEED = '\n'
    private const val REPLACEMENT = '?'

    /**
     * Builds the complete print job for [text]: initialize, print, feed.
     *
     * The stream includes no cut command.
     */
    fun encode(text: String): ByteArray {
        val body = toPrintableAscii(normalizeLineBreaks(text))
        // A missing final newline is added, so "A" ends as "A" plus five line feeds with the
        // default of four feed lines.
        val terminated = if (body.endsWith(LINE_FEED)) body else "$body$LINE_FEED"
        val withFeed = terminated + LINE_FEED.toString().repeat(FEED_LINES_AFTER_TICKET)
        return INITIALIZE + withFeed.toByteArray(Charsets.US_ASCII)
    }

    /**
     * CRLF is replaced first; replacing '\r' first would turn each CRLF into two line breaks.
     */
    private fun normalizeLineBreaks(text: String): String =
        text.replace("\r\n", "\n").replace('\r', '\n')

    /**
     * Transliterates [text] to printable ASCII: accents are dropped (á → a) and every character with
     * no ASCII equivalent becomes '?'. Line breaks and tabs are preserved; other control characters
     * are dropped.
     */
    private fun toPrintableAscii(text: String): String {
        // Mapped before the ASCII filter, which would otherwise print both as '?'.
        val prepared = text
            .replace('¡', '!')
            .replace('¿', '?')
        // NFD splits ñ into n plus a combining tilde, which the next line removes.
        val decomposed = Normalizer.normalize(prepared, Normalizer.Form.NFD)
        val withoutMarks = COMBINING_MARKS.replace(decomposed, "")
        val out = StringBuilder(withoutMarks.length)
        withoutMarks.codePoints().forEach { code ->
            when {
                code == TAB.code || code == LINE_FEED.code -> out.append(code.toChar())
                // until excludes MAX_ASCII_CODE, so DEL falls through to the drop branch.
                code in FIRST_PRINTABLE_ASCII_CODE until MAX_ASCII_CODE -> out.append(code.toChar())
                // Anything outside ASCII has no equivalent on a basic thermal printer.
                code > MAX_ASCII_CODE -> out.append(REPLACEMENT)
                // Remaining control characters and DEL are dropped rather than sent to the printer.
                else -> Unit
            }
        }
        return out.toString()
    }

    private val COMBINING_MARKS = Regex("\\p{M}+")
    private const val TAB = '\t'
    private const val FIRST_PRINTABLE_ASCII_CODE = 0x20
    private const val MAX_ASCII_CODE = 0x7F
}
