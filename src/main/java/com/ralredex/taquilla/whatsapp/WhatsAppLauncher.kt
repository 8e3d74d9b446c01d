package com.ralredex.taquilla.whatsapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ralredex.taquilla.R

/** Opens WhatsApp links outside the WebView. */
object WhatsAppLauncher {

    /** Opens [uri] in the app that handles it; where none does, says so in a toast. */
    fun open(activity: Activity, uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.whatsapp_unavailable, Toast.LENGTH_SHORT).show()
        }
    }
}
