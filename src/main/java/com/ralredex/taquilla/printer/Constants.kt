package com.ralredex.taquilla.printer

import java.util.UUID

/** Standard Serial Port Profile UUID used by generic ESC/POS thermal printers. */
val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Blank lines fed after each ticket. */
const val FEED_LINES_AFTER_TICKET = 4

/** Name of the shared preferences file for printer settings. */
const val PRINTER_PREFERENCES_NAME = "printer"
