package com.ralredex.taquilla.bridge

/** The outcome of validating a raw bridge message. */
sealed interface BridgeParseResult {
    /**
     * Only Accepted carries message content; Rejected holds just the reason.
     */
    data class Accepted(val request: PrintRequest) : BridgeParseResult
    data class Rejected(val reason: RejectionReason) : BridgeParseResult
}
