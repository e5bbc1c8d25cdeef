/*
 * Runs a guest's connection to one host over several paths at once. Transports register paths with
 * addPath before their packets reach onPacket. Each path sends JOIN until the host answers with a
 * WELCOME whose signature checks out against the invite's key; from then on it carries pings, the
 * two reliable lanes (Outbox and Inbox) and the host's state. tick() must run regularly: it
 * resends joins, pings, unreliable inputs and lane packets, and it notices a silent host. All
 * state sits behind one Held lock, and listener calls queued in lock.later run only when an act
 * block ends.
 */
package com.brariria.link

import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * A guest's side of a set: joins the host of [invite] on every path the transports add, checks
 * that the host holds the set's key, keeps the host's clock, controls, decks and levels, and
 * carries inputs, commands, shared channels and audio. It can also relay for devices that reach
 * it but not the host (a bridge).
 */
class JoinerEngine(
    private val invite: Invite,
    role: Role,
    name: String,
    private val listener: JoinerListener,
) {
    private val lock = Held()

    // Who this guest is to the host, whichever path it comes on.
    private val nonce = Crypto.randomBytes(16)
    /**
     * Cut to 40 characters before encoding, so the name adds at most 120 bytes of UTF-8 to each
     * JOIN.
     */
    private val name = name.take(40).toByteArray(Charsets.UTF_8)

    /** The id the host gave this guest; 0 until it has. */
    @Volatile
    var id = 0
        private set
    /**
     * Changed only through moveTo. In DENIED, ENDED or LOST, packets and ticks are ignored (see
     * ended).
     */
    private var state = JoinState.CONNECTING
    /**
     * Sent in every JOIN and PING, and replaced by the role named in the first valid WELCOME.
     */
    private var surface = role
    /**
     * Keyed by Path equality, in the order added; only routes marked welcomed carry anything but
     * JOIN.
     */
    private val routes = LinkedHashMap<Path, Route>()
    /**
     * The index is the lane byte on the wire: lane 0 carries controls, inputs, decks and commands,
     * lane 1 the shared channels.
     */
    private val out = Array(2) { Outbox(it) }
    private val inbox = Array(2) { Inbox(it) }
    /**
     * The last time any welcomed route delivered a packet; it drives hostSilent in info() and the
     * LOST timeout in tick().
     */
    private var heardAt = 0L

    @Volatile
    private var values: Map<Int, Float> = emptyMap()
    // When this guest last moved each control; the host's older echo doesn't undo the move.
    private val movedAt = HashMap<Int, Long>()
    private val tracks = HashMap<Role, DeckTrack>()
    private val playheads = HashMap<Role, DeckPlayhead>()
    @Volatile
    private var levels = Levels()

    private var listening = 0
    private var need = -1L
    private var offer = 0
    private var bridge = 0
    private var hostKinds = 0
    /**
     * Makes the next tick ping every welcomed route at once, so a change of role, listening or
     * offer reaches the host without waiting for PING_EVERY.
     */
    private var pingSoon = false
    /**
     * The 16-byte bridge proofs from the latest T_PROOFS message, replaced as a whole each time.
     */
    private var proofs: List<ByteArray> = emptyList()

    // Clock samples (rtt, offset) from the latest pongs; the quickest gives the offset.
    private val samples = ArrayDeque<LongArray>()
    /** The host's clock less this device's. */
    @Volatile
    private var offset = 0L

    private var inputSeq = 0
    private class Pending(val packet: ByteArray, var left: Int)
    /**
     * Keyed by control, so a newer unreliable move replaces the packet still being resent for the
     * same control.
     */
    private val pending = LinkedHashMap<Int, Pending>()

    // Paths of devices this guest relays for, by link number.
    private val downByPath = HashMap<Path, Int>()
    private val downByLink = HashMap<Int, Path>()
    private val downHeard = HashMap<Int, Long>()
    /**
     * Link numbers are handed out from 1 upward and are never reused for a new path.
     */
    private var nextLink = 1

    private inline fun <T> act(block: () -> T): T = lock.act(block)

    /**
     * Repeating the current state does nothing, so listeners hear each change once. The queued
     * call runs only if the caller is inside act.
     */
    private fun moveTo(s: JoinState) {
        if (state == s) return
        state = s
        lock.later += { listener.onStateChanged(s) }
    }

    private val ended get() = state == JoinState.DENIED || state == JoinState.ENDED || state == JoinState.LOST

    private fun joined() = routes.values.filter { it.welcomed }

    /**
     * Sends on the best welcomed route whose MTU fits the packet; returns false when no route
     * qualifies or the path refuses the packet.
     */
    private fun send(packet: ByteArray, now: Long): Boolean =
        Route.best(joined(), now, packet.size)?.path?.send(packet) ?: false

    /**
     * hostSilent turns true while joining or connected once nothing has arrived for UP_FOR (1.5
     * s), well before tick() declares LOST at 15 s.
     */
    fun info(): JoinerInfo = synchronized(lock) {
        val now = systemMicros()
        val total = routes.values.sumOf { it.received }
        JoinerInfo(
            state, surface, routes.values.map { it.info(now, total) },
            (state == JoinState.JOINING || state == JoinState.CONNECTED) && now - heardAt > Wire.UP_FOR,
            relaying(now), out[0].failures, false,
        )
    }

    /**
     * ORs the LinkKind bits of downstream paths heard in the last 5 s. A link never heard counts
     * as heard at 0, so it drops out.
     */
    private fun relaying(now: Long): Int = downByLink.entries
        .filter { now - (downHeard[it.key] ?: 0L) < 5_000_000L }
        .fold(0) { m, e -> m or e.value.kind.bit }

    fun controls(): Map<Int, Float> = values

    fun levels(): Levels = levels

    /**
     * Applies the move locally first and stamps movedAt, then converts the time to the host's
     * clock with the current offset. A reliable move goes on lane 0 and is pumped at once; an
     * unreliable one is sent now.
     */
    fun input(control: Int, value: Float, reliable: Boolean, at: Long?) = act {
        val now = systemMicros()
        val hostAt = (at ?: now) + offset
        values = values + (control to value)
        movedAt[control] = now
        lock.later += { listener.onControlsChanged(values) }
        if (reliable) {
            out[0].add(Wire.T_INPUT, Wire.message { writeInt(control); writeFloat(value); writeLong(hostAt) })
            pump(now)
        } else {
            val packet = Wire.packet(Wire.INPUT, 20) { putInt(++inputSeq); putInt(control); putFloat(value); putLong(hostAt) }
            send(packet, now)
            // Latest wins: sent twice more on the next ticks in case one is lost.
            pending[control] = Pending(packet, 2)
        }
    }

    fun setSurface(role: Role) = synchronized(lock) { surface = role; pingSoon = true }

    fun setListen(buses: Set<AudioBus>) = synchronized(lock) { listening = AudioBus.mask(buses); pingSoon = true }

    /**
     * Goes on reliable lane 0 and is pumped at once rather than at the next tick.
     */
    fun command(kind: Int, arg: Int, text: String) = synchronized(lock) {
        out[0].add(Wire.T_COMMAND, Wire.command(kind, arg, text))
        pump(systemMicros())
    }

    /** A time on the host's clock as a time on this device's ([systemMicros]). */
    fun localTime(hostMicros: Long): Long = hostMicros - offset

    /**
     * Only stored; it reaches the host as the needUs field of the next PING, truncated to Int.
     */
    fun sendAudioNeed(needUs: Long) = synchronized(lock) { need = needUs }

    /** Whether a path fit for audio is up. */
    fun hasWifi(): Boolean = synchronized(lock) {
        // Looks for a welcomed route heard within UP_FOR on a fast link kind; Bluetooth is the
        // only kind that does not count.
        val now = systemMicros()
        joined().any { it.up(now) && it.path.kind.fast }
    }

    /**
     * A route is created once per Path, and adding a known path keeps its state. A new route
     * starts unwelcomed, so tick() sends JOIN on it.
     */
    fun addPath(path: Path) = synchronized(lock) {
        routes.getOrPut(path) { Route(path, null) }
        Unit
    }

    /**
     * The Outboxes belong to the engine, not to a route, so packets left unacked here are resent
     * by pump on whichever route is best next.
     */
    fun onPathClosed(path: Path) = synchronized(lock) {
        routes.remove(path)
        Unit
    }

    /**
     * Only welcomed packets update a route's heardAt, so a route that was never welcomed always
     * gives false.
     */
    fun hasHeardOn(path: Path): Boolean = synchronized(lock) {
        routes[path]?.let { systemMicros() - it.heardAt < 5_000_000L } ?: false
    }

    fun onPacket(path: Path, packet: ByteArray) = act {
        if (ended) return@act
        val now = systemMicros()
        // Only paths the transports added: the token goes nowhere else.
        val route = routes[path] ?: return@act
        // A truncated packet throws BufferUnderflowException and a malformed lane message throws
        // IOException; either way the rest of the packet is dropped.
        try { receive(route, ByteBuffer.wrap(packet), now) } catch (_: BufferUnderflowException) {} catch (_: IOException) {}
    }

    private fun receive(route: Route, b: ByteBuffer, now: Long) {
        val type = b.get().toInt()
        // DENY is acted on before the welcome check, from any added route.
        if (type == Wire.DENY) {
            moveTo(if (b.get().toInt() == Wire.DENY_TOKEN) JoinState.DENIED else JoinState.ENDED)
            return
        }
        if (type == Wire.WELCOME) {
            val id = b.short.toInt() and 0xFFFF
            val role = Role.fromWire(b.get().toInt() and 0xFF) ?: surface
            val sig = ByteArray(64).also { b.get(it) }
            // Only the holder of the set's private key can sign this guest's nonce.
            if (!Crypto.verify(invite.hostKey, Wire.welcomed(invite.setId, nonce, id), sig)) return
            // Every route with a valid signature becomes welcomed, but the id and role are taken
            // only from the first one, while still CONNECTING.
            route.welcomed = true
            if (state == JoinState.CONNECTING) { this.id = id; surface = role; moveTo(JoinState.JOINING) }
        }
        // Everything below needs a welcomed route. WELCOME itself falls through the when and only
        // counts as heard.
        if (!route.welcomed) return
        route.heardAt = now; route.received++; heardAt = now
        when (type) {
            Wire.PONG -> {
                val t1 = b.long
                val hostTime = b.long
                val bridge = b.get().toInt() and 0xFF
                val hostKinds = b.get().toInt() and 0xFF
                // t1 is this device's send time echoed back, so rtt is local. The offset assumes
                // the host stamped hostTime halfway: t1=1000, now=1600 and hostTime=5300 give an
                // rtt of 600 and an offset of 5300-1300=4000.
                val rtt = now - t1
                route.rtt(rtt.toInt()); route.pongs++
                samples.addLast(longArrayOf(rtt, hostTime - (t1 + now) / 2))
                if (samples.size > 16) samples.removeFirst()
                // The sample with the smallest rtt among the last 16 sets the offset, because its
                // halfway guess has the least room for error.
                offset = samples.minBy { it[0] }[1]
                if (bridge != this.bridge || hostKinds != this.hostKinds) {
                    this.bridge = bridge; this.hostKinds = hostKinds
                    lock.later += { listener.onBridge(bridge, hostKinds) }
                }
            }
            Wire.REL -> {
                val lane = b.get().toInt()
                // The ACK that Inbox returns goes back on the path the REL came on. Lane bytes
                // other than 0 and 1 are ignored and get no ACK.
                if (lane in 0..1) route.path.send(inbox[lane].take(b) { tag, data -> message(lane, tag, data, now) })
            }
            Wire.ACK -> {
                val lane = b.get().toInt()
                // Slots freed in the window are filled at once instead of at the next tick.
                if (lane in 0..1) { out[lane].ack(b.int, b.long); pump(now) }
            }
            Wire.PLAYHEAD -> {
                val deck = Role.fromWire(b.get().toInt() and 0xFF) ?: return
                // The host's time stamp becomes local time here, so DeckPlayhead.at is always on
                // this device's clock. A playhead equal to the stored one publishes nothing.
                val p = DeckPlayhead(b.int, b.double, localTime(b.long), b.float, b.get().toInt() != 0)
                if (playheads[deck] != p) { playheads[deck] = p; publishDecks() }
            }
            Wire.LEVELS -> {
                val l = IntArray(6) { b.get().toInt() and 0xFF }
                levels = Levels(l[0], l[1], l[2], l[3], l[4], l[5])
            }
            Wire.AUDIO -> {
                val bus = AudioBus.fromWire(b.get().toInt()) ?: return
                val block = AudioBlock(bus, b.long, b.int, b.long, b.long, ByteArray(b.remaining()).also { b.get(it) })
                // now + offset puts the arrival on the host's clock, comparable with the block's
                // sentAt.
                val arrived = now + offset
                lock.later += { listener.onAudio(block, arrived) }
            }
            Wire.RELAY -> {
                val link = b.short.toInt() and 0xFFFF
                // The kind byte is skipped, and the link number alone picks the downstream path.
                // RELAYs for an unknown link are dropped.
                b.get()
                downByLink[link]?.send(ByteArray(b.remaining()).also { b.get(it) })
            }
        }
    }

    private fun message(lane: Int, tag: Int, data: ByteArray, now: Long) {
        // Lane 1 messages go straight to onShared, with the tag as the channel. Lane 0 tags are
        // handled below, and unknown tags are ignored.
        if (lane == 1) { lock.later += { listener.onShared(tag, data) }; return }
        when (tag) {
            Wire.T_CONTROLS -> {
                // A control this guest moved a moment ago keeps its own value.
                val fresh = Wire.pairs(data).filter { (id, _) -> now - (movedAt[id] ?: Long.MIN_VALUE / 2) > ECHO_AFTER }
                if (fresh.isNotEmpty()) {
                    values = values + fresh
                    lock.later += { listener.onControlsChanged(values) }
                }
            }
            Wire.T_DECK -> Wire.deck(data)?.let { (deck, t) -> tracks[deck] = t; publishDecks() }
            Wire.T_COMMAND -> {
                val m = Wire.read(data)
                val kind = m.readInt()
                val arg = m.readInt()
                val text = String(m.readBytes(), Charsets.UTF_8)
                lock.later += { listener.onCommand(kind, arg, text) }
            }
            // READY only completes a join in progress and never revives a final state.
            Wire.T_READY -> if (state == JoinState.JOINING) moveTo(JoinState.CONNECTED)
            // Cut into 16-byte proofs; any trailing bytes short of 16 are dropped.
            Wire.T_PROOFS -> proofs = List(data.size / 16) { data.copyOfRange(it * 16, it * 16 + 16) }
        }
    }

    /**
     * Only decks with a track appear. A playhead that arrives first is kept and shown once its
     * T_DECK arrives.
     */
    private fun publishDecks() {
        val decks = tracks.mapValues { (deck, t) -> DeckView(t, playheads[deck]) }
        lock.later += { listener.onDecksChanged(decks) }
    }

    private fun pump(now: Long) {
        // Both lanes go on the single best welcomed route. The retransmit timeout is 200 ms until
        // an rtt is known, then three rtts with a floor of 40 ms: a 30 ms rtt gives 90 ms, a 5 ms
        // rtt gives 40 ms.
        val r = Route.best(joined(), now) ?: return
        val rto = if (r.rttUs < 0) 200_000L else maxOf(40_000L, 3L * r.rttUs)
        out.forEach { it.pump(now, Wire.mtu(r.path), rto) { p -> r.path.send(p) } }
    }

    fun tick() = act {
        if (ended) return@act
        val now = systemMicros()
        for (r in routes.values) {
            if (!r.welcomed) {
                // JOIN repeats every JOIN_EVERY (250 ms) on each route until that route is
                // welcomed. It shares sentAt with PING.
                if (now - r.sentAt < JOIN_EVERY) continue
                r.sentAt = now
                // The 33 counts the 16-byte nonce, a 16-byte token and the role byte; the name
                // fills the rest.
                r.path.send(Wire.packet(Wire.JOIN, 33 + name.size) {
                    put(nonce); put(invite.token); put(surface.wire.toByte()); put(name)
                })
                continue
            }
            if (pingSoon || now - r.sentAt >= Wire.PING_EVERY) {
                r.sentAt = now; r.pings++
                r.path.send(Wire.packet(Wire.PING, 20) {
                    // A loss not yet measured (-1) goes out as 0xFF.
                    putLong(now); putInt(r.rttUs); put((if (r.loss < 0) 0xFF else r.loss).toByte())
                    put(listening.toByte()); put(surface.wire.toByte()); put(offer.toByte()); putInt(need.toInt())
                })
            }
            if (now - r.windowAt > LOSS_WINDOW) {
                // Loss is recomputed once per 5 s window, and only from more than 4 pings;
                // otherwise the last figure stands. 20 pings with 17 pongs give 15%.
                if (r.pings > 4) r.loss = (100 * (r.pings - r.pongs) / r.pings).coerceIn(0, 100)
                r.pings = 0; r.pongs = 0; r.windowAt = now
            }
        }
        // Cleared after the loop, so every welcomed route got the prompt ping.
        pingSoon = false
        val waiting = pending.values.iterator()
        while (waiting.hasNext()) {
            val p = waiting.next()
            send(p.packet, now)
            // Each pending packet goes out on two ticks after its first send and is then
            // forgotten.
            if (--p.left <= 0) waiting.remove()
        }
        pump(now)
        // A route that is still CONNECTING never times out here; only JOINING and CONNECTED can
        // become LOST.
        if ((state == JoinState.JOINING || state == JoinState.CONNECTED) && now - heardAt > LOST_AFTER) moveTo(JoinState.LOST)
    }

    /** Leaves the set; the host is told. */
    fun leave() = act {
        // LEAVE goes once per welcomed route, unreliably. A DENIED or LOST state is kept rather
        // than replaced by ENDED.
        val bye = Wire.packet(Wire.LEAVE, 0) {}
        joined().forEach { it.path.send(bye) }
        if (!ended) moveTo(JoinState.ENDED)
    }

    /** A packet from a device this guest relays for, on to the host. */
    fun onDownstream(path: Path, packet: ByteArray) = synchronized(lock) {
        val now = systemMicros()
        // A new downstream path gets the next link number, recorded both ways so RELAYs from the
        // host can find it. The RELAY header holds the link as u16, then the path's kind bit, then
        // the packet.
        val link = downByPath.getOrPut(path) { nextLink++.also { downByLink[it] = path } }
        downHeard[link] = now
        send(Wire.packet(Wire.RELAY, 3 + packet.size) { putShort(link.toShort()); put(path.kind.bit.toByte()); put(packet) }, now)
        Unit
    }

    fun onDownstreamClosed(path: Path) = synchronized(lock) {
        // Once the link is forgotten both ways, later RELAYs for it from the host are dropped.
        downByPath.remove(path)?.let { downByLink.remove(it); downHeard.remove(it) }
        Unit
    }

    /** Stops relaying over the link kinds in [kinds]. */
    fun closeBridgeLinks(kinds: Int) = synchronized(lock) {
        downByPath.keys.filter { it.kind.bit and kinds != 0 }.forEach { path ->
            downByPath.remove(path)?.let { downByLink.remove(it); downHeard.remove(it) }
        }
    }

    /** A device may link to this guest's bridge with a proof the host handed on. */
    fun hasHeardDownstream(proof: ByteArray): Boolean = isValidBridgeProof(proof)

    /**
     * Compares by content against the proofs from the host's latest T_PROOFS only.
     */
    fun isValidBridgeProof(proof: ByteArray): Boolean = synchronized(lock) { proofs.any { it.contentEquals(proof) } }

    /** Offers to relay over the link kinds in [kinds]; [now] tells the host at once. */
    fun offerBridge(kinds: Int, now: Boolean) = synchronized(lock) {
        // A ping is forced when the mask changes or the caller asks; the new offer rides in that
        // ping's offer byte.
        if (kinds != offer || now) pingSoon = true
        offer = kinds
    }

    private companion object {
        /**
         * All in µs: JOIN every 250 ms, LOST after 15 s, a 5 s loss window, and a 0.5 s echo
         * guard.
         */
        const val JOIN_EVERY = 250_000L
        const val LOST_AFTER = 15_000_000L
        const val LOSS_WINDOW = 5_000_000L
        const val ECHO_AFTER = 500_000L
    }
}
