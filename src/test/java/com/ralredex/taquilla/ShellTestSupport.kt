package com.ralredex.taquilla

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.webkit.WebView
import com.ralredex.taquilla.printer.SPP_UUID
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// What the tests share: the app started as its host starts it, a page's messages through the
// WebView provider's stand-in, and Robolectric's Bluetooth shadows as a paired printer.

const val PRINTER_ADDRESS = "00:11:22:33:44:55"

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.webView: WebView get() = findViewById(R.id.web_view)

/** Posts [data] to `taquillaShell` as a frame of a page at [origin] would; returns deliveries. */
fun MainActivity.postFromPage(data: String, origin: String = "https://app.example", isMainFrame: Boolean = true) =
    SupportLibReflectionUtil.postMessage(webView, "taquillaShell", origin, isMainFrame, data)

fun printMessage(text: String): String = JSONObject().put("action", "print").put("data", text).toString()

/** Grants BLUETOOTH_CONNECT, turns Bluetooth on and pairs a printer named "Caja". */
fun pairPrinter(): BluetoothDevice {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setEnabled(true)
    return adapter.getRemoteDevice(PRINTER_ADDRESS).also {
        shadowOf(it).setName("Caja")
        shadowOf(adapter).setBondedDevices(setOf(it))
    }
}

/** Runs the main looper until [condition] holds: the printer's thread posts its result there. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition() || System.currentTimeMillis() > deadline) return
        Thread.sleep(10)
    }
}

/** What reached the printer's socket, once [count] bytes have (or five seconds passed). */
fun BluetoothDevice.printed(count: Int): ByteArray {
    val sink = shadowOf(createRfcommSocketToServiceRecord(SPP_UUID)).outputStreamSink
    idleUntil { sink.available() >= count }
    return ByteArray(sink.available()).also { sink.read(it) }
}

fun shownDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

fun AlertDialog.click(button: Int) {
    getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
