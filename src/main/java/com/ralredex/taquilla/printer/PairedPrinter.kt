package com.ralredex.taquilla.printer

/** A Bluetooth device the user has already paired with the phone. */
data class PairedPrinter(
    val address: String,
    val name: String,
)
