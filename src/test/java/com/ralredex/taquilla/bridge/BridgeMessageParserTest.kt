/*
 * Pins the parser's rules: only a JSON object whose action is "print" and whose data is a
 * non-blank string within the size limits is accepted. Each rejection carries the reason for the
 * rule that failed, and the tests check those reasons one by one.
 */
package com.ralredex.taquilla.bridge

import org.junit.Assert.assertEquals
import org.junit.Test

class BridgeMessageParserTest {
    /**
     * The cast fails the test with a ClassCastException if the parser accepted the input.
     */
    private fun rejection(raw: String?) = (BridgeMessageParser.parse(raw) as BridgeParseResult.Rejected).reason

    @Test
    fun acceptsAPrintRequestWithText() {
        assertEquals(
            BridgeParseResult.Accepted(PrintRequest("Fila 3")),
            BridgeMessageParser.parse("""{"action":"print","data":"Fila 3"}"""),
        )
    }

    @Test
    fun refusesMessagesThatAreNotJsonObjects() {
        // Null input, plain text and a JSON array all give NOT_JSON: only an object passes this
        // step.
        assertEquals(RejectionReason.NOT_JSON, rejection(null))
        assertEquals(RejectionReason.NOT_JSON, rejection("print"))
        assertEquals(RejectionReason.NOT_JSON, rejection("""["print"]"""))
    }

    @Test
    fun refusesAMissingUnknownOrNonStringAction() {
        assertEquals(RejectionReason.MISSING_ACTION, rejection("""{"data":"x"}"""))
        // An explicit null action counts as missing. A number is INVALID_FIELD, while an
        // unrecognised string is UNKNOWN_ACTION.
        assertEquals(RejectionReason.MISSING_ACTION, rejection("""{"action":null,"data":"x"}"""))
        assertEquals(RejectionReason.INVALID_FIELD, rejection("""{"action":1,"data":"x"}"""))
        assertEquals(RejectionReason.UNKNOWN_ACTION, rejection("""{"action":"share","data":"x"}"""))
    }

    @Test
    fun refusesDataThatIsMissingBlankOrNotAString() {
        assertEquals(RejectionReason.INVALID_FIELD, rejection("""{"action":"print"}"""))
        assertEquals(RejectionReason.INVALID_FIELD, rejection("""{"action":"print","data":""}"""))
        // Whitespace-only data, newline included, is rejected the same way as empty or absent
        // data.
        assertEquals(RejectionReason.INVALID_FIELD, rejection("""{"action":"print","data":" \n "}"""))
        assertEquals(RejectionReason.INVALID_FIELD, rejection("""{"action":"print","data":42}"""))
    }

    @Test
    fun refusesOversizedMessagesAndTexts() {
        // Exactly MAX_TEXT_LENGTH_CHARS characters is accepted and one more is not, so the limit
        // is inclusive. The raw check comes before JSON parsing: an oversized run of spaces gives
        // TOO_LARGE, not NOT_JSON.
        val text = "x".repeat(MAX_TEXT_LENGTH_CHARS)
        assertEquals(BridgeParseResult.Accepted(PrintRequest(text)), BridgeMessageParser.parse("""{"action":"print","data":"$text"}"""))
        assertEquals(RejectionReason.TOO_LARGE, rejection("""{"action":"print","data":"${text}x"}"""))
        assertEquals(RejectionReason.TOO_LARGE, rejection(" ".repeat(MAX_RAW_MESSAGE_LENGTH_CHARS + 1)))
    }
}
