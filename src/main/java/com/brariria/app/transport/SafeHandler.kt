package com.brariria.app.transport

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * A [Handler] that survives an exception escaping a queued task: the
 * exception is logged and passed to [onError]. A failure inside
 * [onError] is logged as well.
 */
class SafeHandler(looper: Looper, private val onError: (Throwable) -> Unit)
    : Handler(looper) {
    override fun dispatchMessage(msg: Message) {
        try {
            // Only Exception is caught; an Error still ends the looper thread.
            super.dispatchMessage(msg)
        } catch (e: Exception) {
            Log.e("Tessera", "Link task failed", e)
            // Guarded so a throwing onError cannot escape dispatch and kill the looper.
            runCatching { onError(e) }
                .onFailure { Log.e("Tessera", "Link recovery failed", it) }
        }
    }
}
