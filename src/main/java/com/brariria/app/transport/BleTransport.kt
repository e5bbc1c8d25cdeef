/*
 * Runs a Bluetooth LE link through WinBle in one of two roles. As host it advertises the set and
 * serves subscribed clients. As joiner it scans for an advert matching setId, connects, and
 * exposes one path to the sink. WinBle events and path sends are handed to one worker thread, so
 * the maps, handles and queues change in a single order. start watches the radio: radio on brings
 * the role up, and anything else tears it down and reports each open path as closed. Each path
 * sends one packet at a time and waits for a done event before sending the next.
 */
package com.brariria.app.transport

import android.content.Context
import com.brariria.link.LinkKind
import com.brariria.link.Path
import com.brariria.link.Wire
import java.util.ArrayDeque
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class BleTransport(context: Context, private val sink: LinkSink, private val setId: ByteArray, private val isHost: Boolean) : Transport(LinkKind.BLUETOOTH) {

    /**
     * A single thread serializes every callback and timer, so the mutable fields below need no
     * locks.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "tessera-ble").apply { isDaemon = true } }
    /**
     * Set on the worker by stop. Blocks that were already queued or scheduled check it and become
     * no-ops.
     */
    private var stopped = false
    /**
     * Stops a repeated radio-on event from starting the role twice.
     */
    private var running = false

    private var unwatch: (() -> Unit)? = null

    /**
     * The WinBle handle used while hosting. Host events carrying any other handle are ignored.
     */
    private var host: Long? = null

    /**
     * Keyed by the client id string that WinBle events carry.
     */
    private val hostPaths = HashMap<String, HostPath>()

    private var scan: Long? = null

    private var link: Link? = null

    private var joinerPath: JoinerPath? = null

    /**
     * Maps an address to a System.nanoTime deadline. Adverts from that address are ignored until
     * the deadline passes.
     */
    private val blocked = HashMap<Long, Long>()

    private fun onWorker(block: () -> Unit) {
        // runCatching swallows the RejectedExecutionException thrown once the executor has been
        // shut down.
        runCatching { worker.execute { if (!stopped) block() } }
    }

    private fun after(ms: Long, block: () -> Unit) {
        runCatching { worker.schedule({ if (!stopped) block() }, ms, TimeUnit.MILLISECONDS) }
    }

    init {
        // The role decides which capability is checked: a host needs canHost and a joiner needs
        // canJoin.
        if (if (isHost) !WinBle.canHost else !WinBle.canJoin) supported = false
    }

    override fun start() {
        if (!supported) {
            status = "Not supported on this PC"
            return
        }
        // Radio states are moved onto the worker before any state is changed.
        unwatch = WinBle.watchRadio { state -> onWorker { onRadio(state) } }
    }

    private fun onRadio(state: Int) {
        when (state) {
            WinBle.RADIO_OFF -> tearDown("Bluetooth is off")

            WinBle.RADIO_ON -> bringUp()
            else -> tearDown("Not supported on this PC")
        }
    }

    private fun bringUp() {
        if (running) return
        running = true
        if (isHost) startHost() else startScan()
    }

    /**
     * Releases the host, scan and link handles. The sink is told about every path that closes, and
     * the status is set to the given reason.
     */
    private fun tearDown(reason: String) {
        running = false

        host?.let {
            WinBle.hostStop(it)
            WinBle.forget(it)
        }
        host = null
        for (path in hostPaths.values) sink.onPathClosed(path)
        hostPaths.clear()

        stopScan()
        link?.let {
            WinBle.forget(it.handle)
            WinBle.disconnect(it.handle)
        }
        link = null
        joinerPath?.let { sink.onPathClosed(it) }
        joinerPath = null
        status = reason
    }

    override fun stop() {
        // Teardown runs as a worker task, so it is ordered after pending events. shutdown still
        // lets this queued task run but rejects anything submitted later.
        onWorker {
            stopped = true
            unwatch?.invoke()
            tearDown("Stopped")
        }
        worker.shutdown()
    }

    /**
     * Counts only subscribed clients. A client known only from packets it sent is not counted.
     */
    private fun connectedCount(): Int = hostPaths.values.count { it.subscribed }

    private fun startHost() {
        status = "Starting"
        // h is declared before the call so the callback can capture it. The callback runs on the
        // worker after the assignment, and onHostEvent compares it with host to discard events
        // from older handles.
        var h = 0L
        h = WinBle.handle { kind, _, arg, id, bytes ->
            onWorker { onHostEvent(h, kind, arg, id, bytes) }
        }
        host = h
        WinBle.hostStart(h, setId)
    }

    private fun onHostEvent(h: Long, kind: Int, arg: Long, id: String?, bytes: ByteArray?) {
        if (host != h) return
        when (kind) {
            // start failure, id carries the reason
            WinBle.HOST_FAILED -> {
                status = id ?: "Couldn't start Bluetooth"
            }

            // advertising state
            WinBle.HOST_ADVERTISING -> {
                // An arg of 1 means advertising is on; any other value is reported as the set not
                // fitting.
                status = if (arg == 1L) "Advertising, ${connectedCount()} connected" else "Couldn't fit the set in the advert"
            }

            // client subscribed (arg 1) or unsubscribed
            WinBle.CLIENT_SUBSCRIBED -> {
                val client = id ?: return
                if (arg == 1L) {
                    // getOrPut makes a duplicate subscribe reuse the existing path.
                    val path = hostPaths.getOrPut(client) { HostPath(client) }
                    path.subscribed = true
                } else {
                    hostPaths.remove(client)?.let {
                        it.subscribed = false
                        sink.onPathClosed(it)
                    }
                }
                status = "Advertising, ${connectedCount()} connected"
            }

            // packet from a client
            WinBle.CLIENT_PACKET -> {
                val client = id ?: return
                // Missing packets and packets larger than Wire.BLE_MTU are dropped.
                if (bytes == null || bytes.size > Wire.BLE_MTU) return
                // A packet can create a path before the client subscribes. Such a path has
                // subscribed false, so its sends are discarded.
                val path = hostPaths.getOrPut(client) { HostPath(client) }
                sink.onPacket(path, bytes)
            }

            // notification delivered, next one may go
            WinBle.NOTIFY_DONE -> {
                val client = id ?: return
                val path = hostPaths[client] ?: return
                // Clearing busy lets drain hand over the next queued packet.
                path.busy = false
                path.drain()
            }
        }
    }

    private fun startScan() {
        // Only one scan or link exists at a time.
        if (scan != null || link != null) return
        var s = 0L
        s = WinBle.handle { kind, _, arg, id, bytes ->
            onWorker { onScanEvent(s, kind, arg, id, bytes) }
        }
        scan = s
        WinBle.scanStart(s)
        status = "Looking for the host"
    }

    private fun stopScan() {
        scan?.let {
            WinBle.forget(it)
            WinBle.scanStop(it)
        }
        scan = null
    }

    private fun scanAgainSoon() {
        // Rescans after 1 s, but only if the role is still up and no link was made in the
        // meantime.
        after(1_000) { if (running && link == null) startScan() }
    }

    private fun onScanEvent(s: Long, kind: Int, arg: Long, name: String?, manufacturer: ByteArray?) {
        if (scan != s) return
        when (kind) {
            // advert seen, arg is the device address
            WinBle.ADVERT -> {
                // An advert counts as ours if its manufacturer data equals setId exactly, or if
                // its name is a prefix (at least 6 characters) of the name derived from setId.
                val ours = manufacturer?.contentEquals(setId) == true || nameMatches(name, advertisedName(setId))
                if (!ours || link != null) return
                val until = blocked[arg]
                // Skips addresses that are blocked and whose deadline has not yet passed.
                if (until != null && System.nanoTime() < until) return
                // Scanning stops while connecting. It restarts only through drop, a disconnect or
                // a scan failure.
                stopScan()
                status = "Connecting"
                val l = Link(arg)
                l.handle = WinBle.handle { k, _, a, i, b -> onWorker { onLinkEvent(l, k, a, i, b) } }
                link = l
                WinBle.connect(l.handle, arg)

                // Connect timeout of 15 s. The identity check keeps a stale timer from dropping a
                // newer link.
                after(CONNECT_MS) {
                    if (link === l && !l.connected) drop(l, "Couldn't connect, looking again")
                }
            }

            // scan failed
            WinBle.SCAN_FAILED -> {
                stopScan()
                status = name ?: "Scan failed"
                // After a scan failure, waits 5 s before trying again.
                after(5_000) { if (running && link == null) startScan() }
            }
        }
    }

    private fun onLinkEvent(l: Link, kind: Int, arg: Long, name: String?, bytes: ByteArray?) {
        if (link !== l) return
        when (kind) {
            // connected, arg is the PDU size
            WinBle.CONNECTED -> {
                l.connected = true
                l.pdu = arg.toInt()
                // The PDU may grow after connecting. If the link is still not ready after 3 s, the
                // address is blocked for 60 s and the link is dropped.
                if (!ready(l)) {
                    after(MTU_WAIT_MS) {
                        if (link === l && joinerPath == null) {
                            blocked[l.address] = System.nanoTime() + BLOCK_NANOS
                            drop(l, "Link too small (MTU ${l.pdu})")
                        }
                    }
                }
            }

            // PDU size changed
            WinBle.PDU -> {
                l.pdu = arg.toInt()
                // A PDU change can make a connected link ready. It is skipped once a path exists,
                // so ready never runs twice.
                if (l.connected && joinerPath == null) ready(l)
            }

            // packet from the host
            WinBle.PACKET -> {
                val path = joinerPath ?: return
                if (bytes != null && bytes.size <= Wire.BLE_MTU) sink.onPacket(path, bytes)
            }

            // write delivered, next one may go
            WinBle.WRITE_DONE -> {
                joinerPath?.apply {
                    busy = false
                    drain()
                }
            }

            // disconnected
            WinBle.DISCONNECTED -> {
                // Tells apart losing a working path from failing before the link was ready.
                val was = joinerPath != null
                closeLink(l)
                status = if (was) "Disconnected, looking again" else "${name ?: "Couldn't connect"}, looking again"
                scanAgainSoon()
            }
        }
    }

    private fun ready(l: Link): Boolean {
        // 3 bytes of each PDU go to the ATT header. A PDU of 23, for example, leaves 20 bytes, so
        // the link is ready only when the PDU minus 3 is at least Wire.BLE_MTU.
        if (l.pdu - 3 < Wire.BLE_MTU) return false
        val path = JoinerPath(l)
        joinerPath = path
        status = "Connected"
        sink.addPath(path)

        // If the sink has heard nothing on this path within 5 s, the host is blocked for 60 s and
        // the link is dropped.
        after(5_000) {
            if (joinerPath === path && !sink.heardOn(path)) {
                blocked[l.address] = System.nanoTime() + BLOCK_NANOS
                drop(l, "Disconnected, looking again")
            }
        }
        return true
    }

    private fun closeLink(l: Link) {
        WinBle.forget(l.handle)
        if (link === l) link = null
        // Only the path built on this link is closed. A path from a newer link is left alone.
        val path = joinerPath?.takeIf { it.l === l }
        if (path != null) {
            joinerPath = null
            sink.onPathClosed(path)
        }
    }

    private fun drop(l: Link, reason: String) {
        WinBle.disconnect(l.handle)
        closeLink(l)
        status = reason
        scanAgainSoon()
    }

    private class Link(val address: Long) {
        /**
         * Set after construction, because the event callback has to capture the Link itself.
         */
        var handle = 0L
        var pdu = 0
        var connected = false
    }

    private inner class HostPath(val client: String) : Path {
        override val kind = LinkKind.BLUETOOTH

        val queue = ArrayDeque<ByteArray>()
        var busy = false

        var subscribed = false

        /**
         * Always returns true. The packet is queued later on the worker and may still be discarded
         * there.
         */
        override fun send(packet: ByteArray): Boolean {
            onWorker {
                if (!subscribed) return@onWorker
                queue.addLast(packet)
                // The queue is capped at 16 packets; the oldest are dropped first.
                while (queue.size > QUEUE_MAX) queue.removeFirst()
                drain()
            }
            return true
        }

        fun drain() {
            // A path that was replaced in the map or has unsubscribed throws away its queue.
            if (hostPaths[client] !== this || !subscribed) {
                queue.clear()
                return
            }
            if (busy) return
            val h = host ?: return
            val next = queue.pollFirst() ?: return
            // busy becomes true when WinBle accepts the notify. A refusal clears the whole queue,
            // and nothing is sent until the next send.
            busy = WinBle.hostNotify(h, client, next)
            if (!busy) queue.clear()
        }

        /**
         * Equality is by client id, so a new HostPath for the same client equals the old one.
         */
        override fun equals(other: Any?): Boolean = other is HostPath && other.client == client
        override fun hashCode(): Int = client.hashCode()
    }

    private inner class JoinerPath(val l: Link) : Path {
        override val kind = LinkKind.BLUETOOTH

        val queue = ArrayDeque<ByteArray>()
        var busy = false

        override fun send(packet: ByteArray): Boolean {
            onWorker {
                // Packets for a joiner path that has since been closed or replaced are ignored.
                if (joinerPath !== this) return@onWorker
                queue.addLast(packet)
                while (queue.size > QUEUE_MAX) queue.removeFirst()
                drain()
            }
            return true
        }

        fun drain() {
            if (joinerPath !== this) {
                queue.clear()
                return
            }
            if (busy) return
            val next = queue.pollFirst() ?: return
            // As on the host side, a refused write clears the queue, and a successful one waits
            // for WRITE_DONE.
            busy = WinBle.write(l.handle, next)
            if (!busy) queue.clear()
        }
    }

    private companion object {
        const val QUEUE_MAX = 16

        const val CONNECT_MS = 15_000L

        const val MTU_WAIT_MS = 3_000L

        /**
         * 60 seconds, expressed in nanoseconds.
         */
        const val BLOCK_NANOS = 60_000_000_000L

        fun advertisedName(setId: ByteArray): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            // copyOf(5) takes the first 5 bytes of setId, padding with zeros if it is shorter. 5
            // bytes encode to 7 unpadded characters, so the name is 8 characters long.
            return "T" + encoder.encodeToString(setId.copyOf(5))
        }

        fun nameMatches(name: String?, expected: String): Boolean {
            // Accepts names truncated to 6 or more characters, as long as they start the expected
            // name.
            return name != null && name.length >= 6 && expected.startsWith(name)
        }
    }
}
