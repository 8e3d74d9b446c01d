/*
 * Drives Bluetooth ticket printing from an activity. Both print and openSettings go through start,
 * which records the ticket and runs ensureReady. The launchers registered at construction resume
 * that flow after the user answers a permission or Bluetooth prompt. afterReady holds the step to
 * resume, pendingText holds the ticket that is waiting for a printer choice, and activeDialog
 * holds the dialog last shown. The chosen printer is kept in PrinterStore, and the text is sent as
 * EscPosEncoder bytes through BluetoothPrinterClient.
 */
package com.ralredex.taquilla.printer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.ralredex.taquilla.R

// Coordinates: permission -> Bluetooth on -> printer choice -> send. A failed print keeps the same
// ticket and asks what to do next.
class PrinterController(private val activity: ComponentActivity) {
    private val store = PrinterStore(activity)
    /**
     * This is null when the device has no Bluetooth adapter, and then client is null as well.
     */
    private val adapter = activity.getSystemService(BluetoothManager::class.java)?.adapter
    private val client = adapter?.let { BluetoothPrinterClient(it) }
    private var pendingText: String? = null
    private var afterReady: (() -> Unit)? = null
    private var activeDialog: AlertDialog? = null

    /**
     * These launchers are fields so they are registered while the controller is built, which has
     * to happen before the activity starts.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) afterReady?.let(::ensureReady)
        else showMessage(R.string.printer_permission_denied)
    }
    private val enableBluetoothLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) afterReady?.invoke()
        else showMessage(R.string.printer_bluetooth_off)
    }
    /**
     * The picker reopens whatever the settings screen returns, so newly paired printers are
     * listed.
     */
    private val bluetoothSettingsLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { showPicker() }

    fun print(text: String) = start(text, forcePicker = false)
    fun openSettings() = start(null, forcePicker = true)
    fun release() {
        dismissActiveDialog()
        client?.close()
    }

    private fun start(text: String?, forcePicker: Boolean) {
        dismissActiveDialog()
        pendingText = text
        ensureReady {
            val stored = store.load()
            // For example, print("A") with a stored printer sends "A" at once, while
            // openSettings() or a first print with nothing stored opens the picker.
            if (text == null || stored == null || forcePicker) showPicker() else send(stored, text)
        }
    }

    private fun ensureReady(onReady: () -> Unit) {
        afterReady = onReady
        // On this early return afterReady stays set, but nothing resumes it.
        adapter ?: return showMessage(R.string.printer_no_bluetooth)
        if (!hasConnectPermission()) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else if (!adapter.isEnabled) {
            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else onReady()
    }

    /**
     * Before Android 12 (S), BLUETOOTH_CONNECT is not a runtime permission, so it counts as
     * granted.
     */
    private fun hasConnectPermission() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED

    private fun showPicker() {
        adapter ?: return showMessage(R.string.printer_no_bluetooth)
        // A null list is reported to the user as a permission problem.
        val printers = PairedPrinters.listOrNull(adapter)
            ?: return showMessage(R.string.printer_permission_denied)
        activeDialog = PrinterDialogs.picker(
            activity,
            printers,
            store.load()?.address,
            { chosen ->
                store.save(chosen)
                // With no ticket pending, as after openSettings, a test line is printed on the
                // chosen printer.
                val text = pendingText ?: activity.getString(R.string.printer_test_line)
                pendingText = null
                send(chosen, text)
            },
            { bluetoothSettingsLauncher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
            { pendingText = null },
        )
    }

    private fun send(printer: PairedPrinter, text: String) {
        Toast.makeText(activity, R.string.printer_sending, Toast.LENGTH_SHORT).show()
        client?.send(printer.address, EscPosEncoder.encode(text)) { success ->
            if (success || activity.isFinishing || activity.isDestroyed) return@send
            activeDialog = PrinterDialogs.failure(
                activity,
                onRetry = { start(text, forcePicker = false) },
                onChangePrinter = { start(text, forcePicker = true) },
            )
        }
    }

    private fun showMessage(message: Int) {
        // Clearing the text stops a later picker from printing a ticket that was abandoned.
        pendingText = null
        activeDialog = PrinterDialogs.message(activity, message)
    }

    private fun dismissActiveDialog() {
        activeDialog?.dismiss()
        activeDialog = null
    }
}
