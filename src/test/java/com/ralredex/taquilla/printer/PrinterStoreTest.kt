/*
 * Writes the preferences file directly to check how load() treats partial data. The saved address
 * alone decides whether a printer exists, and the name is optional.
 */
package com.ralredex.taquilla.printer

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrinterStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences(PRINTER_PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Test
    fun noSavedAddressMeansNoPrinterWhateverTheName() {
        assertEquals(null, PrinterStore(app).load())
        // A stored name without an address still loads as no printer.
        preferences.edit().putString("name", "Caja").commit()
        assertEquals(null, PrinterStore(app).load())
    }

    @Test
    fun aMissingNameFallsBackToTheAddress() {
        preferences.edit().putString("address", "00:11:22:33:44:55").commit()
        // With no stored name, the address is also used as the name.
        assertEquals(PairedPrinter("00:11:22:33:44:55", "00:11:22:33:44:55"), PrinterStore(app).load())
    }
}
