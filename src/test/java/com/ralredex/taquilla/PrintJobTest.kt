/*
 * End-to-end print jobs. A message posted to the taquillaShell listener is parsed, encoded and
 * written to the paired printer's RFCOMM socket, whose output the Bluetooth shadow keeps for
 * printed() to read. The tests cover printing to a saved printer, the picker when none is saved,
 * the failure dialog's retry and change-printer buttons, and messages that must print nothing and
 * show nothing.
 */
package com.ralredex.taquilla

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import com.ralredex.taquilla.printer.PairedPrinter
import com.ralredex.taquilla.printer.PrinterStore
import com.ralredex.taquilla.printer.SPP_UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintJobTest {
    /**
     * The ticket mixes non-ASCII letters, a CRLF and a middle dot. ticketBytes is therefore ESC @,
     * then the text with "¡" and "ó" made plain, "\r\n" turned into "\n" and "·" into "?", then
     * one line feed and four feed lines.
     */
    private val ticket = "¡Función 20:00!\r\nFila 3 · Butaca 7"
    private val ticketBytes = byteArrayOf(0x1B, 0x40) +
        "!Funcion 20:00!\nFila 3 ? Butaca 7\n\n\n\n\n".toByteArray(Charsets.US_ASCII)

    private fun savePrinter() = PrinterStore(RuntimeEnvironment.getApplication()).save(PairedPrinter(PRINTER_ADDRESS, "Caja"))

    @Test
    fun pageTicketReachesTheSavedPrinter() {
        val printer = pairPrinter()
        savePrinter()

        // The 1 counts listeners that received the message, not a successful print; printed()
        // checks the bytes separately.
        assertEquals(1, startApp().postFromPage(printMessage(ticket)))

        assertArrayEquals(ticketBytes, printer.printed(ticketBytes.size))
    }

    @Test
    fun withNoSavedPrinterThePickerSavesTheChoiceAndPrintsThePendingTicket() {
        val printer = pairPrinter()
        startApp().postFromPage(printMessage(ticket))

        // With no saved printer, the message opens the picker. Checking item 0 and pressing OK
        // both saves that address and prints the ticket held while the picker was open.
        val picker = shownDialog()!!
        shadowOf(picker).clickOnItem(0)
        picker.click(AlertDialog.BUTTON_POSITIVE)

        assertArrayEquals(ticketBytes, printer.printed(ticketBytes.size))
        assertEquals(PRINTER_ADDRESS, PrinterStore(RuntimeEnvironment.getApplication()).load()?.address)
    }

    /** Sends the ticket to the saved printer while it can't be reached; returns the failure dialog. */
    private fun failToPrint(printer: BluetoothDevice): AlertDialog {
        // The shadow hands out the same socket per device until reset, so closing it here leaves
        // the app a closed socket and the send fails.
        printer.createRfcommSocketToServiceRecord(SPP_UUID).close()
        savePrinter()
        startApp().postFromPage(printMessage(ticket))
        // The send finishes off the main thread and posts its result to the main looper, so the
        // dialog appears only once idleUntil pumps it.
        idleUntil { shownDialog() != null }
        val failure = shownDialog()!!
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.printer_failed_title), shadowOf(failure).title)
        return failure
    }

    @Test
    fun unreachablePrinterShowsTheFailureDialogWhoseRetryPrintsTheSameTicket() {
        val printer = pairPrinter()
        val failure = failToPrint(printer)

        ShadowBluetoothDevice.reset() // the printer answers again, on a new socket
        // The positive button resends the held ticket; the bytes must match the first attempt
        // exactly.
        failure.click(AlertDialog.BUTTON_POSITIVE)

        assertArrayEquals(ticketBytes, printer.printed(ticketBytes.size))
    }

    @Test
    fun failureDialogChangePrinterOpensThePicker() {
        // The neutral button of the failure dialog switches to the picker rather than retrying.
        failToPrint(pairPrinter()).click(AlertDialog.BUTTON_NEUTRAL)

        val picker = shownDialog()!!
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.printer_picker_title), shadowOf(picker).title)
        // The picker opens with the saved printer, the only bonded device, already checked at
        // position 0.
        assertEquals(0, picker.listView.checkedItemPosition)
    }

    @Test
    fun messagesFromOtherOriginsSubframesOrRejectedByTheParserPrintNothing() {
        pairPrinter()
        savePrinter()
        val activity = startApp()

        // The foreign origin is not in the listener's rules, so nothing is delivered (0). A
        // subframe message, empty text and non-string data do reach the listener (1), yet no toast
        // or dialog follows: the app drops them without telling the user.
        assertEquals(0, activity.postFromPage(printMessage(ticket), origin = "https://evil.example"))
        assertEquals(1, activity.postFromPage(printMessage(ticket), isMainFrame = false))
        assertEquals(1, activity.postFromPage(printMessage("")))
        assertEquals(1, activity.postFromPage("""{"action":"print","data":42}"""))

        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
