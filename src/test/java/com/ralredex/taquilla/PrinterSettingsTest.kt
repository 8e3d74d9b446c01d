/*
 * Covers the printer option reached through Back and the options dialog. It checks the
 * BLUETOOTH_CONNECT request, the request to turn Bluetooth on, the picker built from bonded
 * devices, pairing through system settings, saving a choice and printing the test line. Permission
 * and enable results are fed back by hand through onRequestPermissionsResult and receiveResult,
 * and each outcome is read as the message of the dialog then showing.
 */
package com.ralredex.taquilla

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import com.ralredex.taquilla.printer.EscPosEncoder
import com.ralredex.taquilla.printer.PairedPrinter
import com.ralredex.taquilla.printer.PrinterStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read on every use; the Bluetooth shadows that tests set up belong to this adapter.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    /** Back, then "Bluetooth printer" in the options dialog. */
    private fun MainActivity.openPrinterOption(): MainActivity = apply {
        // Back opens the options dialog instead of leaving; its positive button is the printer
        // option.
        onBackPressedDispatcher.onBackPressed()
        val options = shownDialog()!!
        assertEquals(getString(R.string.options_dialog_message), shadowOf(options).message)
        options.click(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Message text of the dialog currently showing; it throws if no dialog is showing.
     */
    private fun shownMessage() = shadowOf(shownDialog()!!).message.toString()

    @Test
    fun choosingAPrinterStoresItAndPrintsTheTestLine() {
        val printer = pairPrinter()
        startApp().openPrinterOption()

        val picker = shownDialog()!!
        // OK stays disabled until an item is checked, so the picker cannot be confirmed with
        // nothing chosen.
        assertFalse(picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        shadowOf(picker).clickOnItem(0)
        assertTrue(picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        picker.click(AlertDialog.BUTTON_POSITIVE)

        // The stored name comes from the bonded device's name. The printed bytes are the encoder's
        // output for the printer_test_line string, the same encoding a page's ticket gets.
        assertEquals(PairedPrinter(PRINTER_ADDRESS, "Caja"), PrinterStore(app).load())
        val testLine = EscPosEncoder.encode(app.getString(R.string.printer_test_line))
        assertArrayEquals(testLine, printer.printed(testLine.size))
    }

    @Test
    fun pickerSortsThePairedPrintersByNameAndChecksTheSavedOne() {
        val caja = pairPrinter()
        // "barra" is lower-case yet must sort before "Caja". A sort by raw character codes would
        // put "C" first, so the expected order shows the sort does not go by raw codes.
        val barra = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("barra") }
        shadowOf(adapter).setBondedDevices(setOf(caja, barra))
        PrinterStore(app).save(PairedPrinter(PRINTER_ADDRESS, "Caja"))
        startApp().openPrinterOption()

        val picker = shownDialog()!!
        assertEquals(listOf("barra (00:11:22:33:44:66)", "Caja ($PRINTER_ADDRESS)"), shadowOf(picker).items.map { it.toString() })
        // The saved printer's row is checked at index 1 after sorting, and OK starts enabled
        // because a row is checked.
        assertEquals(1, picker.listView.checkedItemPosition)
        assertTrue(picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun pairPrinterOpensTheBluetoothSettingsAndReopensThePickerOnReturn() {
        pairPrinter()
        // With no bonded devices, the picker shows the printer_picker_empty message and hides OK
        // entirely instead of disabling it.
        shadowOf(adapter).setBondedDevices(emptySet())
        val activity = startApp().openPrinterOption()
        assertEquals(app.getString(R.string.printer_picker_empty), shownMessage())
        assertEquals(View.GONE, shownDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).visibility)

        // Neutral opens the Bluetooth settings for a result. On return, even with RESULT_CANCELED,
        // the picker reopens listing whatever is bonded by then.
        shownDialog()!!.click(AlertDialog.BUTTON_NEUTRAL)
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.action)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(PRINTER_ADDRESS)))
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)

        assertEquals(listOf("Caja ($PRINTER_ADDRESS)"), shadowOf(shownDialog()!!).items.map { it.toString() })
    }

    @Test
    fun optionsExitFinishesAndCancelCloses() {
        val activity = startApp()
        activity.onBackPressedDispatcher.onBackPressed()
        // Negative closes only the dialog; on the second Back, neutral finishes the activity.
        shownDialog()!!.click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(null, shownDialog())
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        shownDialog()!!.click(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPermissionSaysSo() {
        // pairPrinter is not called, so BLUETOOTH_CONNECT is not granted and opening the option
        // must request it.
        val activity = startApp().openPrinterOption()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())

        // The denied result is passed in directly; the app answers with the
        // printer_permission_denied message.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(app.getString(R.string.printer_permission_denied), shownMessage())
    }

    @Test
    fun grantedPermissionGoesOnToAskForBluetoothAndLeavingItOffSaysSo() {
        val activity = startApp().openPrinterOption()
        val request = shadowOf(activity).lastRequestedPermission
        // The shadow grant comes first so the app's own permission check agrees with the granted
        // result passed in next. Bluetooth was never enabled here, so the app then asks to turn it
        // on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val enable = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.action)

        // Cancelling the enable request leaves Bluetooth off, and the app says so instead of
        // opening the picker.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null)

        assertEquals(app.getString(R.string.printer_bluetooth_off), shownMessage())
    }

    @Test
    fun noBluetoothAdapterSaysSo() {
        // Without Bluetooth support, opening the option shows printer_no_bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        startApp().openPrinterOption()

        assertEquals(app.getString(R.string.printer_no_bluetooth), shownMessage())
    }
}
