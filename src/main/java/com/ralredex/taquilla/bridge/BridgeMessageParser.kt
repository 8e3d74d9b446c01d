package com.ralredex.taquilla.bridge

import org.json.JSONException
import org.json.JSONObject

/**
 * Validates raw bridge messages coming from the web layer.
 *
 * Parsing lives here, separate from the platform plumbing in [PrintBridge], so the acceptance
 * rules are a pure function of their input.
 */
object BridgeMessageParser {

    private const val ACTION_KEY = "action"
    private const val DATA_KEY = "data"
    private const val ACTION_PRINT = "print"

    fun parse(raw: String?): BridgeParseResult {
        if (raw == null) return reject(RejectionReason.NOT_JSON)
        // The raw length is checked before parsing, so an oversized message never gets a JSON
        // object built for it.
        if (raw.length > MAX_RAW_MESSAGE_LENGTH_CHARS) return reject(RejectionReason.TOO_LARGE)

        val json = try {
            JSONObject(raw)
        } catch (_: JSONException) {
            return reject(RejectionReason.NOT_JSON)
        }

        val actionValue = json.opt(ACTION_KEY)
        // An explicit JSON null for action counts as missing, the same as an absent key.
        if (actionValue == null || actionValue == JSONObject.NULL) {
            return reject(RejectionReason.MISSING_ACTION)
        }
        if (actionValue !is String) return reject(RejectionReason.INVALID_FIELD)
        if (actionValue != ACTION_PRINT) return reject(RejectionReason.UNKNOWN_ACTION)

        val data = json.opt(DATA_KEY)
        // Only a string is accepted: numbers are not converted, and whitespace-only text is
        // refused.
        if (data !is String || data.isBlank()) return reject(RejectionReason.INVALID_FIELD)
        if (data.length > MAX_TEXT_LENGTH_CHARS) return reject(RejectionReason.TOO_LARGE)

        return BridgeParseResult.Accepted(PrintRequest(data))
    }

    private fun reject(reason: RejectionReason) = BridgeParseResult.Rejected(reason)
}
