/*
 * Persists the last chosen printer as two strings in private SharedPreferences.
 */
package com.ralredex.taquilla.printer

import android.content.Context

// Remembers the address and name of the last chosen printer.
class PrinterStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PRINTER_PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): PairedPrinter? {
        val address = preferences.getString(KEY_ADDRESS, null) ?: return null
        // A missing name falls back to the address, and a missing address means no printer.
        return PairedPrinter(address, preferences.getString(KEY_NAME, null) ?: address)
    }

    fun save(printer: PairedPrinter) {
        preferences.edit()
            .putString(KEY_ADDRESS, printer.address)
            .putString(KEY_NAME, printer.name)
            .apply()
    }

    private companion object {
        const val KEY_ADDRESS = "address"
        const val KEY_NAME = "name"
    }
}
