package com.ralredex.taquilla.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Sends tickets to a Bluetooth thermal printer over the Serial Port Profile used by generic ESC/POS
 * printers.
 *
 * The client owns a single background thread, so printing never blocks the UI, and keeps the
 * connection open between tickets. A failed write triggers one reconnect attempt. The socket is
 * only touched on the background thread.
 */
class BluetoothPrinterClient(private val adapter: BluetoothAdapter) {

    private class Connection(val address: String, val socket: BluetoothSocket)

    /**
     * One worker thread runs every send in order, so connection needs no locking.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var connection: Connection? = null

    /** Sends [payload] to the printer at [address], reporting the outcome on the main thread. */
    fun send(address: String, payload: ByteArray, onResult: (Boolean) -> Unit) {
        executor.execute {
            val delivered = try {
                deliver(address, payload)
                true
            } catch (error: IOException) {
                Log.e(TAG, "Printing failed", error)
                // Any failure drops the connection, so the next send opens a new one.
                closeConnection()
                false
            } catch (error: SecurityException) {
                Log.e(TAG, "Printing failed: the Bluetooth permission is missing", error)
                closeConnection()
                false
            }
            // Posted to the main thread so onResult can update the UI directly.
            mainHandler.post { onResult(delivered) }
        }
    }

    /** Releases the connection and stops the worker thread. */
    fun close() {
        // Queued behind pending sends, so they finish before the socket closes; after shutdown the
        // executor accepts no new sends.
        executor.execute { closeConnection() }
        executor.shutdown()
    }

    private fun deliver(address: String, payload: ByteArray) {
        // A cached connection is reused only for the same address and while its socket still
        // reports connected.
        val current = connection?.takeIf { it.address == address && it.socket.isConnected }
        val target = current ?: connect(address)
        try {
            write(target, payload)
        } catch (firstError: IOException) {
            Log.w(TAG, "Write failed, reconnecting once", firstError)
            closeConnection()
            // Only one retry: a second failure propagates to the catch in send.
            write(connect(address), payload)
        }
    }

    private fun write(target: Connection, payload: ByteArray) {
        val out = target.socket.outputStream
        out.write(payload)
        out.flush()
    }

    private fun connect(address: String): Connection {
        // The previous connection is closed first, so at most one socket is kept open.
        closeConnection()
        val device = adapter.getRemoteDevice(address)
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            socket.connect()
        } catch (error: IOException) {
            // This socket was never stored in connection, so it is closed here.
            closeSocket(socket)
            throw error
        }
        return Connection(address, socket).also { connection = it }
    }

    private fun closeConnection() {
        connection?.let { closeSocket(it.socket) }
        connection = null
    }

    private fun closeSocket(socket: BluetoothSocket) {
        try {
            socket.close()
        } catch (error: IOException) {
            Log.w(TAG, "Closing the Bluetooth socket failed", error)
        }
    }

    private companion object {
        const val TAG = "BluetoothPrinter"
    }
}
