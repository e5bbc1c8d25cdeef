package com.brariria.app.transport

import android.util.Log
import com.brariria.link.LinkKind
import com.brariria.link.Path
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A bound UDP socket that can talk to many peers at once. Each remote address
 * gets its own [UdpPath], and all of them share this one socket.
 *
 * Sending is blocking I/O, so it never runs on the socket's receive thread — a
 * single slow `sendto` must not stall packets headed to other machines.
 */
class UdpEndpoint(
    private val socket: DatagramSocket,
    private val kind: LinkKind,
    private val sink: LinkSink,
) {
    /**
     * Shared by every path on this socket; 512 entries bounds the backlog across all destinations
     * together.
     */
    private val queue = ArrayBlockingQueue<Pair<InetSocketAddress, ByteArray>>(512)
    private val paths = ConcurrentHashMap<InetSocketAddress, UdpPath>()

    @Volatile private var closed = false
    private val receiver = Thread(
        {
            val buf = ByteArray(2048)
            while (!closed) {
                try {
                    val p = DatagramPacket(buf, buf.size)
                    socket.receive(p)
                    // Datagrams longer than UDP_MAX are dropped, not truncated; the 2048-byte
                    // buffer lets an oversize one be seen and skipped.
                    if (p.length > UDP_MAX) continue
                    val from = p.socketAddress as? InetSocketAddress ?: continue
                    // The buffer is reused for the next receive, so the payload is copied out at
                    // its received length before it is handed on.
                    sink.onPacket(pathTo(from), buf.copyOf(p.length))
                } catch (e: Exception) {
                    // Closing the socket makes receive throw; that expected exception is not
                    // logged once closed is set.
                    if (!closed) Log.w(TAG, "$kind receive failed", e)
                }
            }
        },
        "tessera-$kind-rx",
    )

    private val sender = Thread(
        {
            while (!closed) {
                val (to, packet) = try {
                    queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                } catch (e: InterruptedException) {
                    // close() interrupts this thread so it exits without waiting out the 250 ms
                    // poll.
                    return@Thread
                }
                try {
                    socket.send(DatagramPacket(packet, packet.size, to))
                } catch (e: Exception) {
                    if (!closed) Log.w(TAG, "$kind send failed", e)
                }
            }
        },
        "tessera-$kind-tx",
    )

    val localPort get() = socket.localPort

    /** A path to [address], cached for reuse while the table still has room. */
    fun pathTo(address: InetSocketAddress): Path =
        paths[address] ?: UdpPath(address).also {
            // Once MAX_PATHS is reached a new address still gets a working path, but it is not
            // cached, so each packet from it builds a fresh UdpPath.
            if (paths.size < MAX_PATHS) paths[address] = it
        }

    inner class UdpPath(val address: InetSocketAddress) : Path {
        override val kind get() = this@UdpEndpoint.kind

        // UDP is unreliable, so we bound our own backlog instead of blocking —
        // a blocked producer only delays every other destination behind it.
        override fun send(packet: ByteArray): Boolean {
            if (closed) return false
            // When the queue is full the oldest queued packet is dropped to make room, so a send
            // never blocks and newer packets win over stale ones.
            while (!queue.offer(address to packet)) queue.poll()
            return true
        }

        private val endpoint get() = this@UdpEndpoint

        /**
         * Equality uses the address plus endpoint identity, so uncached paths to the same peer
         * compare equal to each other.
         */
        override fun equals(other: Any?) =
            other is UdpPath && other.endpoint === endpoint && other.address == address

        override fun hashCode() = address.hashCode()

        override fun toString() = "$kind $address"
    }

    fun close() {
        closed = true
        socket.close()
        sender.interrupt()
        // Only cached paths are reported closed; uncached ones get no onPathClosed.
        paths.values.forEach { sink.onPathClosed(it) }
        paths.clear()
    }

    init {
        receiver.priority = Thread.MAX_PRIORITY
        sender.priority = Thread.MAX_PRIORITY
        receiver.start()
        sender.start()
    }

    private companion object {
        const val TAG = "Tessera"
        const val MAX_PATHS = 64
        const val UDP_MAX = 1405
    }
}
