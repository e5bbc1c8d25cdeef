/*
 * Packet formats and helpers shared by host and guest, plus the lock and the reliability
 * machinery. Route tracks one path's liveness and timing and picks the path to send on. Outbox
 * cuts lane messages into numbered REL packets and resends them until an ACK clears them. Inbox
 * reorders REL packets, rebuilds the messages and builds the ACK. Held lets listener calls queued
 * inside a locked block run after the lock is released.
 */
package com.brariria.link

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.TreeMap

/**
 * The packets between a host and its guests. The first byte is the type; numbers are big-endian.
 *
 *  JOIN     guest→host  nonce[16] token[16] role u8 name utf8
 *  WELCOME  host→guest  id u16 role u8 signature[64] (the set key's over setId + nonce + id)
 *  DENY     host→guest  why u8 (0 token refused, 1 removed or ended)
 *  PING     guest→host  t1 i64 rttUs i32 loss u8 listen u8 surface u8 offer u8 needUs i32
 *  PONG     host→guest  t1 i64 hostTime i64 bridge u8 hostKinds u8
 *  REL      both        lane u8 seq i32 flags u8 (1 first, 2 last) tag u8 bytes
 *  ACK      both        lane u8 next i32 held i64 (bit i: next+1+i arrived)
 *  INPUT    guest→host  seq i32 control i32 value f32 at i64 (host clock), latest wins
 *  PLAYHEAD host→guest  deck u8 serial i32 positionMs f64 at i64 (host clock) rate f32 playing u8
 *  LEVELS   host→guest  a b c d mainL mainR u8
 *  AUDIO    host→guest  bus u8 block i64 gen i32 playAt i64 sentAt i64 data
 *  RELAY    both        link u16 kind u8 packet (a downstream device's packet, via a bridging guest)
 *  LEAVE    guest→host
 *
 * REL carries two reliable ordered lanes of messages cut to fit the path: lane 0 for controls,
 * inputs, decks and commands, lane 1 for shared channels (the tag is the channel).
 */
internal object Wire {
    const val JOIN = 1
    const val WELCOME = 2
    const val DENY = 3
    const val PING = 4
    const val PONG = 5
    const val REL = 6
    const val ACK = 7
    const val INPUT = 8
    const val PLAYHEAD = 9
    const val LEVELS = 10
    const val AUDIO = 11
    const val RELAY = 12
    const val LEAVE = 13

    // Lane 0 message tags.
    const val T_CONTROLS = 1
    const val T_DECK = 2
    const val T_COMMAND = 3
    const val T_READY = 4
    const val T_PROOFS = 5
    const val T_INPUT = 6

    const val DENY_TOKEN = 0
    const val DENY_ENDED = 1

    /**
     * An MTU counts the whole packet including its type byte; Outbox keeps every REL packet within
     * it.
     */
    const val UDP_MTU = 1400
    const val BLE_MTU = 160
    const val MAX_MESSAGE = 8 * 1024 * 1024

    /** Paths are heard from at least this often while up (µs). */
    const val PING_EVERY = 250_000L
    /**
     * A path counts as up when heard within 1.5 s, six ping intervals.
     */
    const val UP_FOR = 1_500_000L

    /**
     * A relayed path's own limit wins over its kind, because its packets ride inside RELAY on
     * another path.
     */
    fun mtu(path: Path): Int = when {
        path is Relayed -> path.innerMtu
        path.kind == LinkKind.BLUETOOTH -> BLE_MTU
        else -> UDP_MTU
    }

    /**
     * The buffer is exactly 1 + size bytes: writing more throws BufferOverflowException, and
     * writing less leaves zero bytes at the end. PING's size of 20 is 8+4+1+1+1+1+4.
     */
    fun packet(type: Int, size: Int, fill: ByteBuffer.() -> Unit): ByteArray {
        val b = ByteBuffer.allocate(1 + size)
        b.put(type.toByte())
        b.fill()
        return b.array()
    }

    /**
     * The id goes in as two big-endian bytes, so only its low 16 bits are covered, matching the
     * u16 in WELCOME.
     */
    fun welcomed(setId: ByteArray, nonce: ByteArray, id: Int): ByteArray =
        "tessera-welcome".toByteArray() + setId + nonce + byteArrayOf((id shr 8).toByte(), id.toByte())

    fun message(write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    fun read(data: ByteArray): DataInputStream = DataInputStream(data.inputStream())

    /**
     * writeUTF strings are limited to 65535 encoded bytes and throw UTFDataFormatException beyond
     * that. A null bpm travels as NaN.
     */
    fun deck(deck: Role, t: DeckTrack): ByteArray = message {
        writeByte(deck.wire); writeInt(t.serial); writeUTF(t.title); writeUTF(t.artist)
        writeInt(t.durationMs); writeFloat(t.bpm ?: Float.NaN); writeInt(t.wave.size); write(t.wave)
        writeFloat(t.firstBeatMs); writeUTF(t.key)
    }

    /**
     * The field order must match the writer above. A short message throws EOFException, which the
     * guest's onPacket catches as an IOException.
     */
    fun deck(data: ByteArray): Pair<Role, DeckTrack>? = with(read(data)) {
        val deck = Role.fromWire(readUnsignedByte()) ?: return null
        val serial = readInt(); val title = readUTF(); val artist = readUTF(); val duration = readInt()
        val bpm = readFloat().takeIf { !it.isNaN() }
        val wave = ByteArray(readInt()).also { readFully(it) }
        deck to DeckTrack(serial, title, artist, duration, bpm, wave, readFloat(), readUTF())
    }

    /**
     * The text has no length prefix and runs to the end, so it must stay the last field.
     */
    fun command(kind: Int, arg: Int, text: String): ByteArray = message { writeInt(kind); writeInt(arg); write(text.toByteArray()) }

    fun controls(values: Map<Int, Float>): ByteArray = message {
        for ((id, v) in values) { writeInt(id); writeFloat(v) }
    }

    /**
     * Eight bytes per pair; trailing bytes short of a pair are ignored.
     */
    fun pairs(data: ByteArray): List<Pair<Int, Float>> {
        val b = ByteBuffer.wrap(data)
        return List(data.size / 8) { b.int to b.float }
    }
}

/** The engines' lock: listener calls queued in [later] while it is held run once [act] lets it go. */
internal class Held {
    @PublishedApi internal val later = ArrayList<() -> Unit>()

    inline fun <T> act(block: () -> T): T {
        val calls: List<() -> Unit>
        // The queue is copied and cleared inside the lock and run outside it, so listeners run
        // without the lock held and each queued call runs once.
        val r = synchronized(this) {
            val v = block()
            calls = ArrayList(later); later.clear()
            v
        }
        calls.forEach { it() }
        return r
    }
}

/** A path through a bridging guest; the packets go inside RELAY packets on the bridge's own path. */
internal interface Relayed : Path {
    val innerMtu: Int
}

/** What is known of one path: when it was last heard and how it performs. */
internal class Route(val path: Path, val via: Int?) {
    /**
     * Long.MIN_VALUE / 2 sets "never" far in the past without overflow in now - heardAt, so a new
     * route starts down and its first JOIN goes out at once.
     */
    var heardAt = Long.MIN_VALUE / 2
    var sentAt = Long.MIN_VALUE / 2
    var rttUs = -1
    var jitterUs = 0
    var loss = -1
    var welcomed = false
    var received = 0.0

    // Pings sent and answered in the current loss window.
    var pings = 0
    var pongs = 0
    var windowAt = 0L

    fun up(now: Long) = now - heardAt < Wire.UP_FOR

    fun rtt(sample: Int) {
        // Jitter moves an eighth of the way toward each new rtt difference: an rtt of 20 ms
        // followed by a 28 ms sample adds 1 ms to a zero jitter. The first sample sets only the
        // rtt.
        if (rttUs >= 0) jitterUs += (kotlin.math.abs(sample - rttUs) - jitterUs) / 8
        rttUs = sample
    }

    fun info(now: Long, total: Double) = LinkInfo(
        path.kind, via, up(now),
        rttUs.takeIf { it >= 0 }?.let { it / 1000f }, rttUs.takeIf { it >= 0 }?.let { jitterUs / 1000f },
        loss.takeIf { it >= 0 }, if (total > 0) (received / total).toFloat() else 0f,
    )

    /**
     * Candidates are up, or welcomed and heard within 10 s, and they fit the size. The lowest
     * score wins: 4 s for down, 2 s for slow and 1 s for relayed, plus the rtt in µs, with an
     * unknown rtt counting as 0. A fast route with a 30 ms rtt (30000) beats an up Bluetooth one
     * with 10 ms (2010000).
     */
    companion object {
        /** The route to send on: up, fast, direct and quick first; one that fits [size] bytes. */
        fun best(routes: Collection<Route>, now: Long, size: Int = 0): Route? =
            routes.filter { (it.up(now) || it.welcomed && now - it.heardAt < 10_000_000L) && Wire.mtu(it.path) >= size }
                .minByOrNull {
                    (if (it.up(now)) 0L else 4_000_000L) + (if (it.path.kind.fast) 0L else 2_000_000L) +
                        (if (it.via != null) 1_000_000L else 0L) + it.rttUs.coerceAtLeast(0)
                }
    }
}

/** The sending half of one reliable lane: messages cut into packets, sent again until acked. */
internal class Outbox(private val lane: Int) {
    /**
     * offset counts the bytes already cut into packets; a message leaves the queue when its last
     * piece is cut.
     */
    private class Message(val tag: Int, var data: ByteArray, var offset: Int = 0)
    /**
     * first is the first send, used for the 2 s late count; at is the latest send, used for the
     * retransmit timeout.
     */
    private class Sent(val packet: ByteArray, var at: Long, val first: Long, var late: Boolean = false)

    private val queue = ArrayDeque<Message>()
    private val unacked = TreeMap<Int, Sent>()
    private var next = 0

    /** Messages not acked within [LATE] µs. */
    var failures = 0
        private set

    /** Queues a message; with [supersede] it replaces a queued, unstarted one of the same tag. */
    fun add(tag: Int, data: ByteArray, supersede: Boolean = false) {
        // Only a message with nothing sent yet can be replaced, so a half-sent message never mixes
        // old and new data.
        if (supersede) queue.firstOrNull { it.tag == tag && it.offset == 0 }?.let { it.data = data; return }
        queue.addLast(Message(tag, data))
    }

    /** Sends what is due on [send]: packets not acked in [rto] µs, then new ones while the window has room. */
    fun pump(now: Long, mtu: Int, rto: Long, send: (ByteArray) -> Boolean) {
        for ((_, s) in unacked) {
            // A packet larger than the current MTU waits until pump runs with an MTU that fits it.
            if (now - s.at < rto || s.packet.size > mtu) continue
            // A packet counts toward failures once, the first time it is resent after going
            // unacked for 2 s.
            if (!s.late && now - s.first > LATE) { s.late = true; failures++ }
            s.at = now
            send(s.packet)
        }
        // At most 64 packets are in flight, matching the 64-bit held mask in ACK.
        while (unacked.size < WINDOW) {
            val m = queue.firstOrNull() ?: break
            // The type, lane, seq, flags and tag take 8 bytes, so a packet is at most mtu. An MTU
            // of 1400 leaves 1392 data bytes, so a 3000-byte message goes as 1392, 1392 and 216
            // bytes with flags 1, 0 and 2. A message that fits in one packet gets flags 3.
            val n = minOf(mtu - 8, m.data.size - m.offset)
            val flags = (if (m.offset == 0) 1 else 0) or (if (m.offset + n == m.data.size) 2 else 0)
            val packet = Wire.packet(Wire.REL, 7 + n) {
                put(lane.toByte()); putInt(next); put(flags.toByte()); put(m.tag.toByte()); put(m.data, m.offset, n)
            }
            unacked[next++] = Sent(packet, now, now)
            m.offset += n
            if (flags and 2 != 0) queue.removeFirst()
            send(packet)
        }
    }

    /**
     * upTo is the receiver's next expected seq, so everything below it is done. Bit i of held
     * clears upTo+1+i; upTo itself stays unacked.
     */
    fun ack(upTo: Int, held: Long) {
        unacked.headMap(upTo).clear()
        for (i in 0 until 64) if (held ushr i and 1L != 0L) unacked.remove(upTo + 1 + i)
    }

    private companion object {
        const val WINDOW = 64
        const val LATE = 2_000_000L
    }
}

/** The receiving half of one reliable lane: puts packets back in order and messages back together. */
internal class Inbox(private val lane: Int) {
    private var next = 0
    private val held = HashMap<Int, ByteBuffer>()
    private var message: ByteArrayOutputStream? = null
    private var tag = 0

    /** Takes the rest of a REL packet; hands on each message completed; returns the ACK to send. */
    fun take(b: ByteBuffer, done: (tag: Int, data: ByteArray) -> Unit): ByteArray {
        val seq = b.int
        // An in-order packet is opened, then every held one that now follows. Packets up to 255
        // ahead are kept; older and duplicate ones are dropped but still acknowledged.
        if (seq == next) {
            open(b, done); next++
            while (true) { open(held.remove(next) ?: break, done); next++ }
        } else if (seq > next && seq - next < 256) {
            // The buffer is kept positioned just after the seq and is opened from there later.
            held[seq] = b
        }
        var bits = 0L
        // Bit i reports seq next+1+i as held, the form Outbox.ack reads.
        for (i in 0 until 64) if (held.containsKey(next + 1 + i)) bits = bits or (1L shl i)
        return Wire.packet(Wire.ACK, 13) { put(lane.toByte()); putInt(next); putLong(bits) }
    }

    private fun open(b: ByteBuffer, done: (Int, ByteArray) -> Unit) {
        val flags = b.get().toInt()
        val t = b.get().toInt() and 0xFF
        // A piece flagged first starts a fresh message and discards any unfinished one; pieces
        // that arrive with no message open are dropped.
        if (flags and 1 != 0) { message = ByteArrayOutputStream(); tag = t }
        val m = message ?: return
        m.write(b.array(), b.arrayOffset() + b.position(), b.remaining())
        // Once the message passes 8 MiB, the pieces that follow find no message open and are
        // dropped.
        if (m.size() > Wire.MAX_MESSAGE) message = null
        if (flags and 2 != 0) { message = null; done(tag, m.toByteArray()) }
    }
}
