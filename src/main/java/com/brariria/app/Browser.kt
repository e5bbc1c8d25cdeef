package com.brariria.app

import android.util.Log
import java.awt.Desktop
import java.net.URI

/** Opens a URL in the user's default browser. */
fun openInBrowser(url: String) {
    try {
        // The os.name property decides the launcher; Windows uses rundll32 rather than Desktop.
        val os = System.getProperty("os.name")
        when {
            os.startsWith("Windows") ->
                ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start()

            else -> Desktop.getDesktop().browse(URI(url))
        }
    } catch (e: Exception) {
        // A failure is logged and passed on, so the caller can offer the link another way.
        Log.w("Tessera", "couldn't open the browser", e)
        throw e
    }
}
