package com.brariria.app.transport

import android.content.Context
import android.util.Log
import com.brariria.link.LinkKind
import java.net.BindException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * LAN transport over UDP.
 *
 * The host binds [PORT] and advertises itself over mDNS as
 * Tessera-<set id>. The joiner dials the address hint from the invite
 * and adds paths to hosts found over mDNS under the same name.
 */
class LanTransport(
    context: Context,
    private val sink: LinkSink,
    private val setIdHex: String,
    private val isHost: Boolean,
    /** The host's "ip:port" from the invite, dialed once the endpoint is up. */
    private val hostHint: String? = null,
    private val onLocalAddress: (String?) -> Unit = {},
) : Transport(LinkKind.LAN) {

    // One worker thread owns this transport's state; mDNS callbacks hop
    // onto it before touching any field.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "tessera-lan").apply { isDaemon = true }
    }

    @Volatile private var stopped = false

    private var endpoint: UdpEndpoint? = null
    private var mdns: Mdns? = null

    // How many mDNS-found paths the joiner has added so far.
    private var mdnsPaths = 0

    // The address we last told the UI about.
    private var address: String? = null

    override fun start() {
        status = "Waiting for a network"
        // Fixed delay, so a slow check never overlaps the next; the first runs at once.
        worker.scheduleWithFixedDelay({
            // A thrown check would cancel the schedule, so failures are logged and the cycle goes
            // on.
            runCatching { check() }.onFailure { Log.w(TAG, "LAN check failed", it) }
        }, 0, 2, TimeUnit.SECONDS)
    }

    /** Retry/adopt cycle — only ever called on [worker]. */
    private fun check() {
        if (stopped) return
        val here = lanAddress()
        if (endpoint == null) {
            // The host waits for a LAN address before binding.
            if (here == null && isHost) return
            open()
        }
        // The joiner opens even without a LAN address, so the hint and mDNS can still find the
        // host; a failed open leaves the endpoint null and the next tick retries.
        val ep = endpoint ?: return
        if (isHost) {
            val hinted = here?.let { "${it.hostAddress}:${ep.localPort}" }
            // The UI hears only changes, so a steady address is not reported every two seconds.
            if (hinted != address) {
                address = hinted
                onLocalAddress(hinted)
            }
            status = when (hinted) {
                null -> "Waiting for a network"
                else -> "Listening on port ${ep.localPort}"
            }
        }
    }

    private fun open() {
        // The socket is ours until it becomes the endpoint; it is closed
        // here if opening fails before that.
        var socket: DatagramSocket? = null
        try {
            val sock = DatagramSocket(null)
            socket = sock
            // No sharing the port with another socket.
            sock.reuseAddress = false
            // Only the host needs a known port; the joiner takes any free one.
            try { sock.bind(InetSocketAddress(if (isHost) PORT else 0)) }
            // The host's port is taken: fall back to any free port.
            catch (_: BindException) { sock.bind(InetSocketAddress(0)) }
            val ep = UdpEndpoint(sock, kind, sink)
            endpoint = ep
            if (isHost) {
                // mDNS is optional: without it the host still listens and the address hint still
                // works.
                mdns = runCatching {
                    Mdns(SERVICE_TYPE, Mdns.Responder(
                        "Tessera-$setIdHex", ep.localPort, ::lanAddress))
                }.onFailure { Log.w(TAG, "mDNS unavailable: ${it.message}") }.getOrNull()
            } else {
                hostHint?.let { hint ->
                    val colon = hint.lastIndexOf(':')
                    val port = hint.substring(colon + 1).toIntOrNull()
                    // A hint with no colon or a bad port adds no path, and neither does a
                    // non-numeric host.
                    if (colon >= 0 && port != null && port in 0..65535) numeric(hint.substring(0, colon))?.let { at ->
                        sink.addPath(
                            ep.pathTo(
                                InetSocketAddress(
                                    at,
                                    port
                                )
                            )
                        )
                    }
                }
                mdns = runCatching {
                    Mdns(SERVICE_TYPE, null) { name, at ->
                        // Called off the worker. Hop onto it and ignore
                        // results that arrive after stop() or a reopen.
                        worker.execute {
                            // endpoint === ep drops results meant for an endpoint that has since
                            // been replaced.
                            if (!stopped && endpoint === ep
                                && name.startsWith("Tessera-$setIdHex")
                                && mdnsPaths < MAX_MDNS_PATHS
                            ) {
                                // Counted before adding, so at most MAX_MDNS_PATHS paths are ever
                                // added, even if the same host is found again.
                                mdnsPaths++
                                sink.addPath(ep.pathTo(at))
                            }
                        }
                    }
                }.onFailure { Log.w(TAG, "mDNS unavailable: ${it.message}") }.getOrNull()
                status = LOOKING
            }
        } catch (e: Exception) {
            Log.w(TAG, "LAN open failed", e)
            // Close the socket only if it did not become the endpoint.
            if (endpoint == null) socket?.close()
            status = "Couldn't open a socket"
        }
    }

    override fun shownStatus(up: Boolean) =
        if (status == LOOKING && up) "Connected" else status

    override fun stop() {
        // Cleanup runs on the worker behind any queued task, then the
        // worker shuts down.
        if (stopped) return
        // Set before queuing, so checks and mDNS results already queued see it and do nothing.
        stopped = true
        worker.execute {
            mdns?.close()
            endpoint?.close()
            mdns = null; endpoint = null
            if (isHost) onLocalAddress(null)
            status = "Stopped"
        }
        // shutdown still runs the cleanup queued just above; later scheduled checks are dropped.
        worker.shutdown()
    }

    companion object {
        private const val TAG = "Tessera"
        const val PORT = 47800
        private const val SERVICE_TYPE = "_tessera._udp"
        /** Shown while the joiner searches; reads "Connected" while a link is up. */
        private const val LOOKING = "Looking for the host"
        /** The most paths the joiner takes from mDNS. */
        private const val MAX_MDNS_PATHS = 2

        /** Parses a numeric IPv4 or IPv6 address (brackets allowed), or returns null. */
        fun numeric(host: String): InetAddress? {
            val h = host.removePrefix("[").removeSuffix("]")
            val v4 = h.split('.')
            // isNotEmpty rules out "1..2.3"; toIntOrNull also rejects signs beyond 0..255.
            if (v4.size == 4 && v4.all { it.toIntOrNull() in 0..255 && it.isNotEmpty() }) {
                return InetAddress.getByAddress(ByteArray(4) { v4[it].toInt().toByte() }) as Inet4Address
            }
            if (':' !in h) return null
            // Only address characters are let through, so getByName never does a name lookup for a
            // host name.
            return if (h.all { it.isLetterOrDigit() || it == ':' || it == '.' || it == '%' })
                runCatching { InetAddress.getByName(h) }.getOrNull() else null
        }
    }
}
