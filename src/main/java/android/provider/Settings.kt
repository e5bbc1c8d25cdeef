/*
 * Answers global settings lookups without using the resolver: only the device-name key can yield a
 * value, taken from the COMPUTERNAME environment variable or else the local host name, and float
 * lookups always return the caller's default.
 */
package android.provider

import android.content.ContentResolver
import java.net.InetAddress

object Settings {
    object Global {
        const val DEVICE_NAME: String = "device_name"
        const val ANIMATOR_DURATION_SCALE: String = "animator_duration_scale"

        fun getString(resolver: ContentResolver, name: String): String? =
            if (name == DEVICE_NAME) computerName() else null

        fun getFloat(resolver: ContentResolver, name: String, default: Float): Float = default

        private fun computerName(): String? {
            // A blank variable counts as unset and falls through to the host-name lookup.
            val raw = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            return if (raw != null) {
                pretty(raw)
            } else {
                // Yields null when the local host name cannot be resolved.
                runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            }
        }

        // Makes an all-upper-case name readable, e.g. "DESKTOP-ABC123" becomes "Desktop-Abc123".
        private fun pretty(name: String): String =
            if (name.uppercase() == name) {
                name.lowercase().split('-').joinToString("-") { part ->
                    part.replaceFirstChar { it.uppercase() }
                }
            } else name
    }
}
