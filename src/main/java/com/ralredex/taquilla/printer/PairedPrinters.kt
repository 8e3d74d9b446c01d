package com.ralredex.taquilla.printer

import android.bluetooth.BluetoothAdapter
import android.util.Log

/** Lists the devices the user has already paired. */
object PairedPrinters {

    /**
     * Returns the bonded devices sorted by name, or null when the Bluetooth permission is missing,
     * so callers can tell "nothing is paired" apart from "cannot check".
     */
    fun listOrNull(adapter: BluetoothAdapter): List<PairedPrinter>? =
        try {
            // An unnamed device falls back to its address, so every entry has a name; sorting
            // ignores case.
            adapter.bondedDevices
                .map { PairedPrinter(address = it.address, name = it.name ?: it.address) }
                .sortedBy { it.name.lowercase() }
        } catch (error: SecurityException) {
            Log.e(TAG, "The Bluetooth permission is missing", error)
            null
        }

    private const val TAG = "PairedPrinters"
}
