package com.ralredex.taquilla.bridge

/**
 * Receives the outcome of a validated [PrintRequest]. The bridge reports it through this interface,
 * which keeps the bridge free of printing types.
 */
interface BridgeActions {
    /** Handles a validated ticket request to be printed as [text]. */
    fun onPrint(text: String)
}
