package com.brariria.app.transport

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException

/**
 * A deliberately minimal multicast-DNS (RFC 6762) implementation: just
 * enough to advertise one service and browse for it on the local network.
 *
 * Announcer + browser in one: with a [Responder] it answers queries and
 * announces itself, without one it browses for peers. One socket and one
 * parser handle both halves.
 *
 * Functional feature set (DNS record format is fine but is not the entire spec):
 * - PTR / SRV / TXT / A records;
 * - unicast replies to queries that come from a port other than 5353;
 * - PTR queries while browsing, backing off from 1s, doubling up to 15s.
 *
 * No goodbye packet on shutdown (so peers' caches lapse on the 4500s TTL
 * rather than vanishing cleanly).
 */
class Mdns(
    /** e.g. `"_tessera._tcp"`; `.local` is appended. */
    private val service: String,

    /** Non-null turns on responder mode for this instance. */
    private val responder: Responder?,

    /** Browse-mode hook, called with the instance name and its address:port. */
    private val found: (instance: String, address: InetSocketAddress) -> Unit = { _, _ -> },
) {
    /** What the responder advertises: the instance name, its port, and a
     * supplier of the local IPv4. `address` is polled on every interface
     * re-scan, so an IPv4 that arrives later is picked up automatically. */
    class Responder(
        val instance: String,
        val port: Int,
        val address: () -> java.net.Inet4Address?,
    )

    private val serviceName = "$service.local"
    // The 32-bit hashCode is printed as unsigned hex, so a negative hash such as -1 gives
    // "tessera-ffffffff.local". Browse mode has no instance and always uses "tessera-0.local". The
    // same instance string always maps to the same host name.
    private val hostName = "tessera-${(responder?.instance?.hashCode() ?: 0).toUInt().toString(16)}.local"
    private val socket = MulticastSocket(null).apply {
        // Address reuse must be on before bind, so this socket can share port 5353 with other mDNS
        // stacks on the device.
        reuseAddress = true
        bind(InetSocketAddress(PORT))
        timeToLive = 255
        // The 1s receive timeout makes the loop wake even with no traffic, so the timers and the
        // closed flag are still checked.
        soTimeout = 1000
    }
    private val joined = HashSet<NetworkInterface>()
    @Volatile private var closed = false
    // Last IPv4 the responder's address supplier returned; answers only
    // go out while it is non-null.
    @Volatile private var lastAddress: java.net.Inet4Address? = null
    private val thread = Thread({ loop() }, "tessera-mdns").apply { isDaemon = true; start() }

    /** Join the multicast group on whatever interfaces the OS currently
     *  lists, and forget any that have disappeared. */
    private fun joinAll() {
        val now = runCatching { lanInterfaces() }.getOrDefault(emptyList())
        for (ni in now) {
            // Interfaces already joined are skipped, so a re-scan every 5s doesn't join the same
            // group twice.
            if (ni in joined) continue
            // An interface whose addresses changed is still a member; keep it under its new object.
            val old = joined.firstOrNull { it.name == ni.name && it.index == ni.index }
            if (old != null) { joined.remove(old); joined.add(ni); continue }
            // Some interfaces refuse the join; log and skip them.
            runCatching { socket.joinGroup(InetSocketAddress(GROUP, PORT), ni) }
                .onSuccess { joined.add(ni) }
                .onFailure { Log.w(TAG, "mDNS join on ${ni.name} failed: ${it.message}") }
        }
        // Forget interfaces that have gone away.
        joined.retainAll(now.toSet())
    }

    private fun loop() {
        var gap = 1000L       // Query interval, doubling from 1s up to 15s.
        var nextQuery = 0L
        var nextAnnounce = 0L // Three announcements, 1s then 2s apart.
        var announced = 0
        var nextJoin = 0L
        // 9000, roughly the jumbo MTU. A too-small buffer truncates the
        // datagram, so large packets would lose their tail bytes.
        val buf = ByteArray(9000)
        while (!closed) {
            // Time comes from the monotonic clock in ms, so wall-clock changes can't stall or rush
            // the timers.
            val t = System.nanoTime() / 1_000_000
            if (t >= nextJoin) {
                joinAll(); nextJoin = t + 5000
                // A changed address restarts the announcement burst.
                val a = responder?.address?.invoke()
                // Answers are skipped while the supplier returns null, so a device with no IPv4
                // stays silent instead of advertising nothing.
                if (a != lastAddress) { lastAddress = a; announced = 0; nextAnnounce = 0 }
            }
            if (responder != null && announced < 3 && t >= nextAnnounce) {
                // The burst fires at t, t+1s and t+3s, then stops until an address change resets
                // announced.
                answer(null); announced++; nextAnnounce = t + 1000L * announced
            }
            if (responder == null && t >= nextQuery) {
                // The query gaps run 1, 2, 4, 8, 15, 15… seconds. They never reset, even when
                // peers change.
                send(query(serviceName, TYPE_PTR)); nextQuery = t + gap
                gap = (gap * 2).coerceAtMost(15000)
            }
            try {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                // Copying only p.length bytes stops the parser from reading leftover bytes of an
                // earlier, longer datagram that are still in buf.
                handle(buf.copyOf(p.length), p.socketAddress as InetSocketAddress)
            } catch (_: SocketTimeoutException) {
                // Just a timeout tick.
            } catch (e: Exception) {
                // Keep the loop alive on any other failure.
                if (!closed) Log.w(TAG, "mDNS receive failed: ${e.message}")
            }
        }
    }

    private fun handle(d: ByteArray, from: InetSocketAddress) {
        val m = runCatching { Message.parse(d) }.getOrNull() ?: return
        if (!m.response) {
            val r = responder ?: return
            val asks = m.questions.any {
                (it.type == TYPE_PTR || it.type == TYPE_ANY) &&
                    it.name.equals(serviceName, true) ||
                    it.name.equals("${r.instance}.$serviceName", true) ||
                    it.name.equals(hostName, true)
            }
            // Queries from a port other than 5353 come from one-shot
            // resolvers and get a unicast reply; the rest are multicast.
            if (asks) answer(if (from.port != PORT) from else null)
            return
        }
        // A responder never browses, so responses are only processed in browse mode.
        if (responder != null) return
        val records = m.answers + m.additional
        val instances = records.filter { it.type == TYPE_PTR && it.name.equals(serviceName, true) }
            .map { it.target!! }
        for (inst in instances.distinct()) {
            val srv = records.firstOrNull { it.type == TYPE_SRV && it.name.equals(inst, true) }
            // A PTR without an SRV record triggers a direct SRV query for that instance. The reply
            // is handled by a later pass through here.
            if (srv == null) { send(query(inst, TYPE_SRV)); continue }
            val a = records.firstOrNull { it.type == TYPE_A && it.name.equals(srv.target, true) }
                ?.address ?: (from.address as? java.net.Inet4Address) ?: continue
            found(inst.removeSuffix(".$serviceName"), InetSocketAddress(a, srv.port))
        }
    }

    private fun answer(to: InetSocketAddress?) {
        val r = responder ?: return
        val addr = lastAddress ?: return
        val inst = "${r.instance}.$serviceName"
        val out = Writer()
        // The answer count has to match the four record() calls below, or parsers will misread the
        // packet.
        out.header(response = true, questions = 0, answers = 4)
        // Only the PTR record is shared; the rest carry the cache-flush bit.
        out.record(serviceName, TYPE_PTR, unique = false, ttl = 4500) { name(inst) }
        out.record(inst, TYPE_SRV, unique = true, ttl = 120) {
            u16(0); u16(0); u16(r.port); name(hostName)
        }
        out.record(inst, TYPE_TXT, unique = true, ttl = 4500) { u8(0) }
        out.record(hostName, TYPE_A, unique = true, ttl = 120) { bytes(addr.address) }
        send(out.done(), to)
    }

    private fun query(name: String, type: Int): ByteArray {
        val out = Writer()
        out.header(response = false, questions = 1, answers = 0)
        out.name(name); out.u16(type); out.u16(1)
        return out.done()
    }

    private fun send(packet: ByteArray, to: InetSocketAddress? = null) {
        if (closed) return
        val dest = to ?: InetSocketAddress(GROUP, PORT)
        if (to != null) {
            // Unicast replies go straight to the asker. A failure is ignored, just like a lost
            // datagram.
            runCatching { socket.send(DatagramPacket(packet, packet.size, dest)) }
            return
        }
        // Sending on the socket alone would use whatever IP_MULTICAST_IF
        // is currently set to. Walk all our joined interfaces instead, so
        // every joined network gets the packet.
        for (ni in joined.toList()) {
            runCatching {
                // The outgoing interface is socket-wide state, so it is set just before each send
                // and left on the last interface.
                socket.networkInterface = ni
                socket.send(DatagramPacket(packet, packet.size, dest))
            }
        }
    }

    /** Stop the loop and release the multicast socket. */
    fun close() {
        // The flag is set before closing the socket, so the receive error that the close causes is
        // not logged.
        closed = true
        runCatching { socket.close() }
        thread.interrupt()
    }

    // Pragmatic subset of RFC 1035 / 6762: uncompressed names on the write
    // side, label-pointer decompression on the read side.

    companion object {
        private const val PORT = 5353
        private val GROUP: InetAddress = InetAddress.getByName("224.0.0.251")
        private const val TYPE_A = 1
        private const val TYPE_PTR = 12
        private const val TYPE_TXT = 16
        private const val TYPE_SRV = 33
        private const val TYPE_ANY = 255
        private const val TAG = "Tessera"
    }

    private class Message(
        val response: Boolean,
        val questions: List<Question>,
        val answers: List<Record>,
        val additional: List<Record>,
    ) {
        companion object {
            fun parse(d: ByteArray): Message {
                val r = Reader(d)
                r.u16() // transaction id
                val flags = r.u16()
                val qd = r.u16(); val an = r.u16(); val ns = r.u16(); val ar = r.u16()
                // Each question's class is read and discarded, so the cursor stays aligned for the
                // answers.
                val questions = List(qd) { Question(r.name(), r.u16().also { r.u16() }) }
                val answers = List(an) { r.record() }
                repeat(ns) { r.record() }
                val additional = List(ar) { r.record() }
                // 0x8000 is the QR bit, which is set in responses.
                return Message((flags and 0x8000) != 0, questions, answers, additional)
            }
        }
    }

    private class Question(val name: String, val type: Int)

    /* One parsed answer/additional; target/port/address stay 0/null when unused. */
    private class Record(
        val name: String,
        val type: Int,
        val target: String? = null,
        val port: Int = 0,
        val address: java.net.Inet4Address? = null,
    )

    private class Reader(val d: ByteArray) {
        var at = 0
        /**
         * Reading past the array throws. handle's runCatching turns a truncated packet into a
         * silent drop.
         */
        fun u8() = d[at++].toInt() and 0xFF
        fun u16() = (u8() shl 8) or u8()
        fun u32() = (u16().toLong() shl 16) or u16().toLong()
        fun name(): String {
            val parts = ArrayList<String>()
            var p = at; var jumped = false; var hops = 0
            while (true) {
                val len = d[p].toInt() and 0xFF
                if (len == 0) { p++; break }
                // Label pointers (RFC 1035 §4.1.4): a length byte with the
                // top two bits set starts a 14-bit offset into the packet.
                if ((len and 0xC0) == 0xC0) {
                    // For example, the bytes 0xC0 0x0C point to offset 12, right after the header,
                    // which is where the first question name starts.
                    val off = ((len and 0x3F) shl 8) or (d[p + 1].toInt() and 0xFF)
                    // Only the first pointer sets the cursor. The name ends two bytes after that
                    // pointer, and later jumps land elsewhere in the packet, so they must not move
                    // it.
                    if (!jumped) at = p + 2
                    p = off; jumped = true
                    // Hand-crafted malformed packets could loop.
                    if (++hops >= 32) throw IllegalArgumentException("loop")
                    continue
                }
                parts.add(String(d, p + 1, len))
                p += len + 1
            }
            // If no pointer was followed, the name ended at its own zero byte, and the cursor
            // moves just past it.
            if (!jumped) at = p
            return parts.joinToString(".")
        }
        fun record(): Record {
            // Class and TTL are read and discarded; only name, type and rdata matter here.
            val name = name(); val type = u16(); u16(); u32()
            val len = u16()
            val end = at + len
            val rec = when (type) {
                TYPE_PTR -> Record(name, type, target = name())
                TYPE_SRV -> { u16(); u16(); val port = u16(); Record(name, type, target = name(), port = port) }
                TYPE_A -> if (len == 4) Record(name, type, address = InetAddress.getByAddress(d.copyOfRange(at, at + 4)) as java.net.Inet4Address)
                    else Record(name, type)
                else -> Record(name, type)
            }
            // Jumping to the RDLENGTH end keeps the cursor on the next record even when the record
            // type is unknown or the SRV weight and priority were skipped. Mismatched rdata can't
            // shift the parse.
            at = end
            return rec
        }
    }

    private class Writer {
        private val buffer = ByteArrayOutputStream()
        fun u8(v: Int) = buffer.write(v)
        fun u16(v: Int) { buffer.write((v shr 8) and 0xFF); buffer.write(v and 0xFF) }
        fun u32(v: Long) { u16(((v shr 16) and 0xFFFF).toInt()); u16((v and 0xFFFF).toInt()) }
        fun bytes(v: ByteArray) = buffer.write(v)
        fun name(n: String) {
            for (label in n.trimEnd('.').split('.')) {
                val l = label.toByteArray()
                u8(l.size); bytes(l)
            }
            u8(0)
        }
        fun header(response: Boolean, questions: Int, answers: Int) {
            // 0x8400 sets QR together with the Authoritative Answer bit. The transaction id is 0,
            // as mDNS multicast uses.
            u16(0); u16(if (response) 0x8400 else 0x0000)
            u16(questions); u16(answers); u16(0); u16(0)
        }
        /** Build one resource record. The 2-byte RDLENGTH is written
         *  after `data` runs, so callers can write the payload without
         *  pre-computing its size. */
        fun record(name: String, type: Int, unique: Boolean, ttl: Long, data: Writer.() -> Unit) {
            name(name); u16(type)
            // The top bit of the class field is the cache-flush flag. 0x8001 means IN with flush.
            u16(if (unique) 0x8001 else 0x0001) // Class IN, with the cache-flush bit for unique records.
            u32(ttl)
            val d = Writer().apply(data).done()
            // RDLENGTH is the byte count of the separately built payload. For the A record that is
            // 4.
            u16(d.size); bytes(d)
        }
        fun done() = buffer.toByteArray()
    }
}
