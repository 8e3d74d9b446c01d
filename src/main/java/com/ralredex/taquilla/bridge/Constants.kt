package com.ralredex.taquilla.bridge

/** Name of the JavaScript object exposed to the included pages. */
const val BRIDGE_OBJECT_NAME = "taquillaShell"

/** Upper bound for a whole raw message accepted from the web layer. */
const val MAX_RAW_MESSAGE_LENGTH_CHARS = 512 * 1024

/** Upper bound for the text of a single ticket. */
const val MAX_TEXT_LENGTH_CHARS = 64 * 1024
