/*
 * Builds and immediately shows platform AlertDialogs, then returns them so the caller can dismiss
 * them later. User choices come back only through the callbacks passed in.
 */
package com.ralredex.taquilla.printer

import android.app.AlertDialog
import android.content.Context
import com.ralredex.taquilla.R

// Dialogs for messages, choosing a printer and handling a failed print.
object PrinterDialogs {
    fun picker(
        context: Context,
        printers: List<PairedPrinter>,
        selectedAddress: String?,
        onSave: (PairedPrinter) -> Unit,
        onPairNew: () -> Unit,
        onCancel: () -> Unit,
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(R.string.printer_picker_title)
            .setNeutralButton(R.string.action_pair_printer) { _, _ -> onPairNew() }
            .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { onCancel() }
        // With no paired printers, the dialog offers only pairing or cancelling, with no list or
        // save button.
        if (printers.isEmpty()) return builder.setMessage(R.string.printer_picker_empty).show()

        // This is -1 when selectedAddress is null or matches no printer, and then no row starts
        // checked.
        var selected = printers.indexOfFirst { it.address == selectedAddress }
        val labels = printers.map { "${it.name} (${it.address})" }.toTypedArray()
        // The item listener refers to dialog before it is assigned, and a click can only arrive
        // after show() returns.
        lateinit var dialog: AlertDialog
        dialog = builder
            .setSingleChoiceItems(labels, selected) { _, which ->
                selected = which
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
            .setPositiveButton(R.string.action_save) { _, _ -> onSave(printers[selected]) }
            .show()
        // The button exists only after show(). Keeping it disabled until a row is picked means
        // printers[selected] is never read with -1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = selected >= 0
        return dialog
    }

    fun message(context: Context, message: Int): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.printer_picker_title)
            .setMessage(message)
            .setPositiveButton(R.string.action_accept, null)
            .show()

    fun failure(
        context: Context,
        onRetry: () -> Unit,
        onChangePrinter: () -> Unit,
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(R.string.printer_failed_title)
        .setMessage(R.string.printer_failed_message)
        .setPositiveButton(R.string.action_retry) { _, _ -> onRetry() }
        .setNeutralButton(R.string.action_change_printer) { _, _ -> onChangePrinter() }
        .setNegativeButton(R.string.action_cancel, null)
        .show()
}
