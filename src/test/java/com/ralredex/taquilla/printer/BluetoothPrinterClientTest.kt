/*
 * Checks that the client reconnects only once. The socket's output stream is replaced by one whose
 * write counts the call, drops the cached socket and throws. A first failure followed by a working
 * socket must deliver the bytes. Repeated failures must report false after exactly two writes.
 */
package com.ralredex.taquilla.printer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.ralredex.taquilla.PRINTER_ADDRESS
import com.ralredex.taquilla.idleUntil
import com.ralredex.taquilla.pairPrinter
import com.ralredex.taquilla.printed
import java.io.IOException
import java.io.PipedOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterClientTest {
    /**
     * Counts throwing writes across every socket armed in one test; JUnit makes a new instance per
     * test, so it starts at zero.
     */
    private var failedWrites = 0

    /**
     * Makes the printer's current socket fail its write and drop the link; the next socket, which
     * a reconnect gets, fails too while [failuresAfter] is above zero.
     */
    private fun BluetoothDevice.failWrites(failuresAfter: Int) {
        // reset() inside the write drops the shadow's cached socket, so the reconnect gets a fresh
        // one. The recursive call arms that new socket to fail too while failuresAfter is above
        // zero.
        shadowOf(createRfcommSocketToServiceRecord(SPP_UUID)).setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                failedWrites++
                ShadowBluetoothDevice.reset()
                if (failuresAfter > 0) failWrites(failuresAfter - 1)
                throw IOException("link lost")
            }
        })
    }

    /**
     * The callback runs on the main looper, so idleUntil pumps it. A null return means no result
     * came within five seconds.
     */
    private fun send(payload: ByteArray): Boolean? {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        var result: Boolean? = null
        BluetoothPrinterClient(adapter).send(PRINTER_ADDRESS, payload) { result = it }
        idleUntil { result != null }
        return result
    }

    @Test
    fun aFailedWriteReconnectsOnceAndDelivers() {
        val printer = pairPrinter()
        printer.failWrites(failuresAfter = 0)

        // With failuresAfter 0, the first write fails and the reconnected socket works: true, one
        // failed write, and all three bytes on the new socket.
        assertEquals(true, send(byteArrayOf(1, 2, 3)))
        assertEquals(1, failedWrites)
        assertArrayEquals(byteArrayOf(1, 2, 3), printer.printed(3))
    }

    @Test
    fun aSecondFailedWriteIsReportedWithoutAnotherReconnect() {
        pairPrinter().failWrites(failuresAfter = 5)

        // The stream would fail five more times, yet only two writes fail: the client gives up
        // after its one reconnect and reports false.
        assertEquals(false, send(byteArrayOf(1, 2, 3)))
        assertEquals(2, failedWrites)
    }
}
