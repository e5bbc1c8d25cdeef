package com.brariria.app.transport

import android.util.Log
import com.brariria.console.ConsoleClient
import com.brariria.link.LinkKind
import com.brariria.link.Path
import com.brariria.rtc.RtcHost

/**
 * The WebRTC path, signalled through the console's default base. The native
 * tessera_rtc library is loaded once; where it is absent the web path is
 * simply reported as unavailable rather than crashing the app.
 */
class WebRtcTransport(setId: ByteArray, hostKey: ByteArray, signalKey: ByteArray, sink: LinkSink) :
    Transport(LinkKind.WEB) {
    private val host = RtcHost(
        ConsoleClient.DEFAULT_BASE,
        RtcHost.room(setId, hostKey),
        signalKey,
        object : RtcHost.Sink {
            override fun onPacket(path: Path, packet: ByteArray) = sink.onPacket(path, packet)
            override fun onPathClosed(path: Path) = sink.onPathClosed(path)
        },
        onLog = { m, e -> Log.w("Tessera", m, e) },
    )

    override fun start() {
        // Without the native library the host is never started and status keeps its "Not
        // available" text.
        if (!loaded) return
        host.start()
        status = "Starting"
    }

    override fun stop() { if (loaded) host.stop() }

    /**
     * Once loaded, the host's own status is shown instead of this transport's status field.
     */
    override fun shownStatus(up: Boolean): String = if (loaded) host.status else status

    private companion object {
        /** False where the WebRTC native library is absent — the path then no-ops. */
        val loaded: Boolean = try {
            // Runs once, when the companion is first touched; every instance shares the result.
            System.loadLibrary("tessera_rtc")
            true
        } catch (e: Throwable) {
            Log.e("Tessera", "No WebRTC library", e)
            false
        }
    }

    init {
        supported = loaded
        if (!loaded) status = "Not available"
    }
}
