// Stand-in for com.brariria.rtc.RtcHost, the wrapper of the native WebRTC library tessera_rtc,
// which can't be had. It is built without any native code and never opens a data channel:
// start() only logs, and status stays "Not available", so the web path shows as unavailable.
package com.brariria.rtc

import com.brariria.link.Path
import java.security.MessageDigest

class RtcHost(
    private val base: String,
    private val room: String,
    private val signalKey: ByteArray,
    private val sink: Sink,
    private val onLog: (String, Throwable?) -> Unit = { _, _ -> },
) {
    /** Where packets from the web peers go. */
    interface Sink {
        fun onPacket(path: Path, packet: ByteArray)
        fun onPathClosed(path: Path)
    }

    @Volatile
    var status: String = "Not available"
        private set

    fun start() {
        onLog("WebRTC isn't available here; room $room on $base stays closed", null)
    }

    fun stop() {}

    companion object {
        /** The signalling room of a set: the first 32 hex digits of SHA-256 over the set id and the host key. */
        fun room(setId: ByteArray, hostKey: ByteArray): String {
            val d = MessageDigest.getInstance("SHA-256")
            d.update(setId)
            d.update(hostKey)
            return d.digest().joinToString("") { "%02x".format(it) }.take(32)
        }
    }
}
