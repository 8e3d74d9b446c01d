package com.ralredex.taquilla.bridge

/**
 * Why a raw message from the web layer was not accepted. Carries no field contents, so it is safe
 * to log.
 */
enum class RejectionReason {
    /**
     * Also returned for a null raw message, not only for unparseable text.
     */
    NOT_JSON,
    MISSING_ACTION,
    UNKNOWN_ACTION,
    INVALID_FIELD,
    TOO_LARGE,
}
