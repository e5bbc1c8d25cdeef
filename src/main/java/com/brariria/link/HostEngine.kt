/*
 * Runs the host side of a set under one lock: packets from transports enter through onPacket, JOIN
 * packets are checked against one-time tokens, and admitted guests become Peers with routes keyed
 * by Path. Control inputs update an immutable values map, record what changed, and queue listener
 * calls through lock.later. tick(), called periodically, marks silent guests offline, batches
 * changed controls onto reliable lane 0, sends playheads and levels at throttled rates, and pumps
 * every live guest's outboxes. Guests that bridge other radios forward downstream packets wrapped
 * as RELAY, which are handled again as if they arrived on a RelayPath.
 */
package com.brariria.link

import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The host of a set: lets guests in with the invites it made, holds the controls and decks and
 * keeps the guests up to date, and carries commands, shared channels and audio between them.
 * Packets come from the transports on any thread; answers go back on the path a packet came on.
 * With [privateKey] and [arrivedSetId] it goes on with a set handed over from another host.
 */
class HostEngine(
    private val listener: HostListener,
    privateKey: ByteArray? = null,
    arrivedSetId: ByteArray? = null,
) {
    /**
     * With a handed-over key, the public key is derived from it, so hostKey and signalKey stay the
     * same after the handover.
     */
    private val keys = privateKey?.let { Crypto.KeyPair(Crypto.publicKeyOf(it), it) } ?: Crypto.generateKeyPair()
    val setId: ByteArray = arrivedSetId ?: Crypto.randomBytes(8)
    val hostKey: ByteArray get() = keys.publicKey

    private val lock = Held()

    /**
     * until is in systemMicros units. Tokens are keyed by their hex and removed once used.
     */
    private class Token(val bytes: ByteArray, val role: Role?, val until: Long)
    private val tokens = HashMap<String, Token>()
    private val peers = LinkedHashMap<Int, Peer>()
    /**
     * Each path belongs to one peer. join moves a path that another peer held.
     */
    private val byPath = HashMap<Path, Peer>()
    // Nonces of removed guests, which may not come back.
    private val ended = HashSet<String>()
    /**
     * Ids start at 1, because 0 stands for the host's own inputs in apply.
     */
    private var nextId = 1
    private var linkKinds = 0
    private var lanAddress: String? = null
    private var hostName = ""
    private var hostSurface: Role? = null

    /**
     * Always replaced with a new map and never mutated, so controls() can read it without the
     * lock.
     */
    @Volatile
    private var values: Map<Int, Float> = emptyMap()
    // Values changed since the guests were last told.
    private val changed = LinkedHashMap<Int, Float>()
    /**
     * While frozen, apply queues inputs in held in arrival order.
     */
    private var frozen = false
    private val held = ArrayList<Pair<Int, ReceivedEvent>>()

    private val tracks = LinkedHashMap<Role, DeckTrack>()
    private val playheads = HashMap<Role, DeckPlayhead>()
    private val _decks = MutableStateFlow<Map<Role, DeckView>>(emptyMap())
    val decks: StateFlow<Map<Role, DeckView>> = _decks.asStateFlow()
    /**
     * Times are in microseconds. A dirty flag shortens the next send interval in tick.
     */
    private var playheadsDirty = false
    private var playheadsAt = 0L
    private var levels = Levels()
    private var levelsDirty = false
    private var levelsAt = 0L

    // The last payload of each broadcast channel, for guests who come later.
    private val shares = LinkedHashMap<Int, ByteArray>()

    /**
     * Lane 0 carries controls, decks and commands, and lane 1 carries shared channels. need is -1
     * until a PING reports it. welcome signs this peer's set, nonce and id once, and the signature
     * is reused on every rejoin.
     */
    private inner class Peer(val id: Int, val nonce: ByteArray, val name: String, var surface: Role, val token: ByteArray) {
        var state = PeerState.CONNECTED
        val routes = LinkedHashMap<Path, Route>()
        val out = Array(2) { Outbox(it) }
        val inbox = Array(2) { Inbox(it) }
        var heardAt = 0L
        var listening = 0
        var need = -1L
        var offer = 0
        var bridge = 0
        var latencyMs: Double? = null
        val inputSeq = HashMap<Int, Int>()
        val audio = ArrayList<ByteArray>()
        val welcome: ByteArray by lazy { Crypto.sign(keys.privateKey, Wire.welcomed(setId, nonce, id)) }

        // LEFT and REFUSED peers get no packets and their packets are ignored.
        val live get() = state == PeerState.CONNECTED || state == PeerState.OFFLINE

        // Picks the best route for this packet's size. Returns false when no route fits.
        fun send(packet: ByteArray, now: Long): Boolean =
            Route.best(routes.values, now, packet.size)?.path?.send(packet) ?: false

        // Each route's info gets the peer's total received count, so route shares can be computed.
        fun info(now: Long): PeerInfo {
            val total = routes.values.sumOf { it.received }
            return PeerInfo(id, name, surface, state, routes.values.map { it.info(now, total) },
                AudioBus.of(listening), latencyMs, out[0].failures)
        }
    }

    /** A downstream device's path through the bridging guest [via]. */
    private inner class RelayPath(val via: Int, val link: Int, override val kind: LinkKind) : Relayed {
        /**
         * Leaves 4 bytes of the outer link's MTU for the relay wrapping.
         */
        override val innerMtu get() = (if (kind == LinkKind.BLUETOOTH) Wire.BLE_MTU else Wire.UDP_MTU) - 4
        /**
         * Takes the lock itself, since transports may call it from outside. Fails when the
         * bridging peer is gone.
         */
        override fun send(packet: ByteArray): Boolean = synchronized(lock) {
            peers[via]?.send(Wire.packet(Wire.RELAY, 3 + packet.size) { putShort(link.toShort()); put(kind.bit.toByte()); put(packet) }, systemMicros()) ?: false
        }
        override fun equals(other: Any?) = other is RelayPath && other.via == via && other.link == link
        override fun hashCode() = via * 65536 + link
    }

    private inline fun <T> act(block: () -> T): T = lock.act(block)

    private fun peersChanged() { lock.later += { listener.onPeersChanged() } }

    /** A key for signalling the web relay, known only to holders of the set's private key. */
    fun signalKey(): ByteArray = Crypto.hmac(keys.privateKey, "signal".toByteArray(), setId)

    /**
     * A truncated packet throws BufferUnderflowException and is dropped, leaving all state as it
     * was before that packet.
     */
    fun onPacket(path: Path, packet: ByteArray) = act {
        try { receive(path, packet, systemMicros()) } catch (_: BufferUnderflowException) {} catch (_: IOException) {}
    }

    /**
     * Only the route is dropped. The peer keeps its state and its other routes.
     */
    fun onPathClosed(path: Path) = act {
        byPath.remove(path)?.routes?.remove(path)
        Unit
    }

    fun onAwareLink(proof: ByteArray): Boolean = isValidAwareProof(proof)

    /** A Wi-Fi Aware link may open for a guest holding one of the set's tokens. */
    fun isValidAwareProof(proof: ByteArray): Boolean = synchronized(lock) { proofs().any { it.contentEquals(proof) } }

    /**
     * Proofs come from unused tokens and from the tokens of live guests, so an admitted guest can
     * still open Wi-Fi Aware links.
     */
    private fun proofs(): List<ByteArray> =
        (tokens.values.map { it.bytes } + peers.values.filter { it.live }.map { it.token })
            .map { Invite.awareProof(setId, it) }

    private fun receive(path: Path, packet: ByteArray, now: Long) {
        val b = ByteBuffer.wrap(packet)
        val type = b.get().toInt()
        // JOIN is handled first, because the path of a new guest is not in byPath yet.
        if (type == Wire.JOIN) return join(path, b, now)
        val peer = byPath[path] ?: return
        val route = peer.routes[path] ?: return
        if (!peer.live) return
        route.heardAt = now; route.received++; peer.heardAt = now
        // Any packet from an offline guest brings it back to CONNECTED.
        if (peer.state == PeerState.OFFLINE) { peer.state = PeerState.CONNECTED; peersChanged() }
        when (type) {
            // PING layout: long sender time, int rtt (negative means none), loss byte (0xFF means
            // unknown), listening byte, surface byte, offer byte, and int need. A negative need
            // stays negative after toLong, and audioNeeds filters it out.
            Wire.PING -> {
                val t1 = b.long
                val rtt = b.int
                val loss = b.get().toInt() and 0xFF
                val listening = b.get().toInt() and 0xFF
                val surface = Role.fromWire(b.get().toInt() and 0xFF) ?: peer.surface
                peer.offer = b.get().toInt() and 0xFF
                peer.need = b.int.toLong()
                if (rtt >= 0) route.rtt(rtt)
                route.loss = if (loss == 0xFF) -1 else loss
                if (listening != peer.listening || surface != peer.surface) {
                    peer.listening = listening; peer.surface = surface; peersChanged()
                }
                val bridge = bridgeFor(peer)
                if (bridge != peer.bridge) {
                    peer.bridge = bridge
                    // A guest that starts bridging gets the current proofs on lane 0.
                    if (bridge != 0) peer.out[0].add(Wire.T_PROOFS, Wire.message { proofs().forEach { write(it) } })
                }
                // 18 bytes: the guest's time echoed, the host's time, the bridge mask and the
                // host's link kinds.
                path.send(Wire.packet(Wire.PONG, 18) { putLong(t1); putLong(now); put(bridge.toByte()); put(linkKinds.toByte()) })
            }
            Wire.REL -> {
                val lane = b.get().toInt()
                // Whatever the inbox's take returns is sent back on the path the packet arrived
                // on.
                if (lane in 0..1) path.send(peer.inbox[lane].take(b) { tag, data -> message(peer, lane, tag, data, now) })
            }
            Wire.ACK -> {
                val lane = b.get().toInt()
                // After an ack, pump at once so the outbox can send what it held back.
                if (lane in 0..1) { peer.out[lane].ack(b.int, b.long); pump(peer, now) }
            }
            Wire.INPUT -> {
                val seq = b.int
                val control = b.int
                val value = b.float
                val at = b.long
                // Sequence numbers are per control and start at -1, so seq 0 is accepted. A stale
                // input, such as seq 5 after seq 7, is dropped.
                if (seq > (peer.inputSeq[control] ?: -1)) {
                    peer.inputSeq[control] = seq
                    received(peer, control, value, at, now)
                }
            }
            Wire.RELAY -> {
                val link = b.short.toInt() and 0xFFFF
                val bit = b.get().toInt() and 0xFF
                val kind = LinkKind.entries.firstOrNull { it.bit == bit } ?: return
                // The inner packet goes back through receive, so a downstream device can JOIN and
                // later talk through its bridge. An unknown link bit drops the packet.
                receive(RelayPath(peer.id, link, kind), packet.copyOfRange(b.position(), packet.size), now)
            }
            Wire.LEAVE -> {
                // The peer stays in peers as LEFT, so the same nonce can later rejoin without a
                // token.
                peer.state = PeerState.LEFT
                peer.routes.keys.forEach { byPath.remove(it) }
                peersChanged()
            }
        }
    }

    private fun join(path: Path, b: ByteBuffer, now: Long) {
        // JOIN layout: 16-byte nonce, 16-byte token, wanted role byte (an unknown role means
        // MIXER), then the name as UTF-8 filling the rest.
        val nonce = ByteArray(16).also { b.get(it) }
        val token = ByteArray(16).also { b.get(it) }
        val wanted = Role.fromWire(b.get().toInt() and 0xFF) ?: Role.MIXER
        val name = String(packetRest(b), Charsets.UTF_8)
        if (hex(nonce) in ended) { path.send(deny(Wire.DENY_ENDED)); return }
        // A known nonce rejoins without a token. REFUSED entries are skipped here.
        var peer = peers.values.firstOrNull { it.state != PeerState.REFUSED && it.nonce.contentEquals(nonce) }
        if (peer == null) {
            // The token is removed even when it has expired, so each token admits at most one
            // join.
            val t = tokens.remove(hex(token))?.takeIf { it.until > now }
            if (t == null) {
                // Shown to the host once, e.g. a second device scanning a QR already used.
                if (peers.values.none { it.state == PeerState.REFUSED && it.nonce.contentEquals(nonce) }) {
                    val refused = Peer(nextId++, nonce, name, wanted, token)
                    refused.state = PeerState.REFUSED
                    peers[refused.id] = refused
                    // Keeps only the four newest refused entries; with five, the oldest one is
                    // dropped.
                    peers.values.filter { it.state == PeerState.REFUSED }.dropLast(4).forEach { peers.remove(it.id) }
                    peersChanged()
                }
                path.send(deny(Wire.DENY_TOKEN))
                return
            }
            // A role bound to the token overrides the role the guest asked for.
            val made = Peer(nextId++, nonce, name, t.role ?: wanted, token)
            peers[made.id] = made
            greet(made)
            peer = made
            val info = made.info(now)
            lock.later += { listener.onJoined(info) }
            peersChanged()
        } else if (peer.state != PeerState.CONNECTED) {
            // A guest that left gets the full state again. An offline guest only changes state.
            if (peer.state == PeerState.LEFT) greet(peer)
            peer.state = PeerState.CONNECTED
            peersChanged()
        }
        // If this path belonged to another peer, that peer's route on it is dropped.
        byPath.put(path, peer)?.takeIf { it !== peer }?.routes?.remove(path)
        val route = peer.routes.getOrPut(path) { Route(path, (path as? RelayPath)?.via) }
        route.welcomed = true; route.heardAt = now; peer.heardAt = now
        // 67 bytes: short id, surface byte and the 64-byte signature.
        path.send(Wire.packet(Wire.WELCOME, 67) { putShort(peer.id.toShort()); put(peer.surface.wire.toByte()); put(peer.welcome) })
    }

    private fun packetRest(b: ByteBuffer) = ByteArray(b.remaining()).also { b.get(it) }

    private fun deny(why: Int) = Wire.packet(Wire.DENY, 1) { put(why.toByte()) }

    /** A new guest gets the whole state, then word that it has it all. */
    private fun greet(peer: Peer) {
        // Order on lane 0 is controls, then decks, then READY. Shares follow on lane 1, and the
        // dirty flags make the next tick send playheads and levels soon.
        peer.out[0].add(Wire.T_CONTROLS, Wire.controls(values))
        tracks.forEach { (deck, t) -> peer.out[0].add(Wire.T_DECK, Wire.deck(deck, t)) }
        peer.out[0].add(Wire.T_READY, ByteArray(0))
        shares.forEach { (ch, data) -> peer.out[1].add(ch, data) }
        playheadsDirty = true; levelsDirty = true
    }

    /** Radios the guest offered that the host lacks and no earlier guest relays. */
    private fun bridgeFor(peer: Peer): Int {
        // For example, offer 0b110 with host kinds 0b010 leaves 0b100. If a connected guest with a
        // lower id already bridges 0b100, the result is 0.
        var kinds = peer.offer and linkKinds.inv()
        for (p in peers.values) if (p.id < peer.id && p.state == PeerState.CONNECTED) kinds = kinds and p.bridge.inv()
        return kinds
    }

    private fun message(peer: Peer, lane: Int, tag: Int, data: ByteArray, now: Long) {
        // Only lane 0 carries inputs and commands. Lane 1 messages are ignored here.
        if (lane != 0) return
        val m = Wire.read(data)
        when (tag) {
            Wire.T_INPUT -> received(peer, m.readInt(), m.readFloat(), m.readLong(), now)
            Wire.T_COMMAND -> {
                val kind = m.readInt()
                val arg = m.readInt()
                val text = String(m.readBytes(), Charsets.UTF_8)
                lock.later += { listener.onCommand(peer.id, kind, arg, text) }
            }
        }
    }

    private fun received(peer: Peer, control: Int, value: Float, at: Long, now: Long) {
        val ms = (now - at) / 1000.0
        // An average weighted 0.9 to the old value: a 20 ms average with a 30 ms sample becomes 21
        // ms.
        peer.latencyMs = peer.latencyMs?.let { it * 0.9 + ms * 0.1 } ?: ms
        apply(peer.id, ReceivedEvent(control, value, at))
    }

    /** An input from anyone: the value changes and the event goes to the listener. */
    private fun apply(peerId: Int, event: ReceivedEvent) {
        if (frozen) { held += peerId to event; return }
        // A new map is built, so readers of controls() never see it half updated.
        values = values + (event.control to event.value)
        changed[event.control] = event.value
        lock.later += { listener.onEvent(peerId, event) }
        lock.later += { listener.onControlsChanged(values) }
    }

    fun tick() = act {
        val now = systemMicros()
        // OFFLINE_AFTER is 3 s without any packet.
        for (p in peers.values) if (p.state == PeerState.CONNECTED && now - p.heardAt > OFFLINE_AFTER) {
            p.state = PeerState.OFFLINE
            peersChanged()
        }
        val live = peers.values.filter { it.live }
        if (changed.isNotEmpty()) {
            val batch = Wire.controls(changed)
            changed.clear()
            // One batch, built from the latest values, goes to every live guest.
            live.forEach { it.out[0].add(Wire.T_CONTROLS, batch) }
        }
        // Playheads go every 50 ms after a change and every 500 ms otherwise, each deck in its own
        // unreliable packet of 26 bytes.
        if (now - playheadsAt > (if (playheadsDirty) 50_000L else 500_000L)) {
            playheadsAt = now; playheadsDirty = false
            for ((deck, p) in playheads) {
                val packet = Wire.packet(Wire.PLAYHEAD, 26) {
                    put(deck.wire.toByte()); putInt(p.serial); putDouble(p.positionMs); putLong(p.at)
                    putFloat(p.rate); put((if (p.playing) 1 else 0).toByte())
                }
                live.forEach { it.send(packet, now) }
            }
        }
        // Levels go every 50 ms after a change and every 1 s otherwise.
        if (now - levelsAt > (if (levelsDirty) 50_000L else 1_000_000L)) {
            levelsAt = now; levelsDirty = false
            val l = levels
            val packet = Wire.packet(Wire.LEVELS, 6) {
                listOf(l.a, l.b, l.c, l.d, l.mainL, l.mainR).forEach { put(it.toByte()) }
            }
            live.forEach { it.send(packet, now) }
        }
        live.forEach { pump(it, now) }
    }

    private fun pump(peer: Peer, now: Long) {
        if (!peer.live) return
        val r = Route.best(peer.routes.values, now) ?: return
        // The retransmit timeout is 200 ms before any RTT is known, otherwise three times the RTT
        // with a floor of 40 ms. A 10 ms RTT gives 40 ms, and 30 ms gives 90 ms.
        val rto = if (r.rttUs < 0) 200_000L else maxOf(40_000L, 3L * r.rttUs)
        peer.out.forEach { it.pump(now, Wire.mtu(r.path), rto) { p -> r.path.send(p) } }
    }

    fun peers(): List<PeerInfo> = synchronized(lock) {
        val now = systemMicros()
        peers.values.map { it.info(now) }
    }

    /** Ends a guest's part in the set; it is told and can't come back with the same join. */
    fun remove(peerId: Int) = act {
        val peer = peers.remove(peerId) ?: return@act
        // Refused entries are not banned, so their nonce may still join with a valid token.
        if (peer.state != PeerState.REFUSED) ended += hex(peer.nonce)
        val bye = deny(Wire.DENY_ENDED)
        // The DENY goes out on every route before the paths are unmapped.
        peer.routes.keys.forEach { it.send(bye); byPath.remove(it) }
        peersChanged()
    }

    fun newInvite(role: Role?): Invite = synchronized(lock) {
        val token = Crypto.randomBytes(16)
        val now = systemMicros()
        // Expired tokens are pruned only here. A new invite lives for 10 min, and a null role lets
        // the guest choose.
        tokens.values.removeIf { it.until < now }
        tokens[hex(token)] = Token(token, role, now + INVITE_FOR)
        Invite(setId, hostKey, token, role, lanAddress)
    }

    /** An invite a guest asked for, to show to another device; null if the guest isn't here. */
    fun newInviteFor(peerId: Int, role: Role?): Invite? =
        if (synchronized(lock) { peers[peerId]?.state == PeerState.CONNECTED }) newInvite(role) else null

    /** Tokens handed over with the set: the devices following it to this host. */
    fun addInvites(tokens: List<ByteArray>) = synchronized(lock) {
        // Handed-over tokens never expire and bind no role.
        tokens.forEach { this.tokens[hex(it)] = Token(it, null, Long.MAX_VALUE) }
    }

    /**
     * Only unused invites are dropped. Guests already in stay.
     */
    fun revokeInvites() = synchronized(lock) { tokens.clear() }

    fun setLinkKinds(mask: Int) = synchronized(lock) { linkKinds = mask }

    fun setLanAddress(address: String?) = synchronized(lock) { lanAddress = address }

    fun setHostStatus(name: String, connected: Int, surface: Role?) = synchronized(lock) {
        hostName = name; hostSurface = surface
    }

    /** While frozen, inputs wait; they take effect when it thaws. */
    fun setFrozen(frozen: Boolean) = act {
        this.frozen = frozen
        if (!frozen) {
            val waiting = held.toList()
            held.clear()
            // Held inputs are applied in arrival order once thawed.
            waiting.forEach { (id, e) -> apply(id, e) }
        }
    }

    /** The host's own input; it reaches the listener as an event of peer 0. */
    fun input(control: Int, value: Float, reliable: Boolean, at: Long? = null) = act {
        apply(0, ReceivedEvent(control, value, at ?: systemMicros()))
    }

    fun controls(): Map<Int, Float> = values

    fun setState(id: Int, value: Float) = setStates(listOf(id to value))

    /** Values as the player has them; no event. */
    fun setStates(values: List<Pair<Int, Float>>) = act {
        // Only values that differ are stored. They reach guests through changed and the listener
        // through onControlsChanged, with no onEvent.
        val moved = values.filter { (id, v) -> this.values[id] != v }
        if (moved.isNotEmpty()) {
            this.values = this.values + moved
            moved.forEach { (id, v) -> changed[id] = v }
            lock.later += { listener.onControlsChanged(this.values) }
        }
    }

    fun setDeckTrack(deck: Role, track: DeckTrack) = synchronized(lock) {
        tracks[deck] = track
        publishDecks()
        val m = Wire.deck(deck, track)
        // Live guests get the track on lane 0, and the StateFlow gets a new snapshot.
        peers.values.filter { it.live }.forEach { it.out[0].add(Wire.T_DECK, m) }
    }

    /** Where a deck plays now; [DeckPlayhead.at] on this host's clock. */
    fun setPlayhead(deck: Role, playhead: DeckPlayhead) = synchronized(lock) {
        // Only a playhead that differs marks the playheads dirty and republishes.
        if (playheads[deck] != playhead) {
            playheads[deck] = playhead
            playheadsDirty = true
            publishDecks()
        }
    }

    fun setLevels(levels: Levels) = synchronized(lock) {
        if (levels != this.levels) { this.levels = levels; levelsDirty = true }
    }

    private fun publishDecks() {
        _decks.value = tracks.mapValues { (deck, t) -> DeckView(t, playheads[deck]) }
    }

    /** The controls and decks of a set handed over to this host. */
    fun restore(controls: Map<Int, Float>, decks: Map<Role, DeckTrack>) = synchronized(lock) {
        // The controls are copied into a new map, so later changes by the caller don't reach
        // values.
        values = HashMap(controls)
        tracks.putAll(decks)
        publishDecks()
    }

    fun command(peerId: Int, kind: Int, arg: Int, text: String) = synchronized(lock) {
        // An unknown peer is ignored. Otherwise the command is pumped at once rather than at the
        // next tick.
        val peer = peers[peerId] ?: return@synchronized
        peer.out[0].add(Wire.T_COMMAND, Wire.command(kind, arg, text))
        pump(peer, systemMicros())
    }

    /** Sends [data] on [channel] to every guest, and to guests who join later. */
    fun share(channel: Int, data: ByteArray) = synchronized(lock) {
        // The last payload per channel is kept for greet. supersede replaces a queued older
        // payload.
        shares[channel] = data
        val now = systemMicros()
        peers.values.filter { it.live }.forEach { it.out[1].add(channel, data, supersede = true); pump(it, now) }
    }

    fun shareTo(peerId: Int, channel: Int, data: ByteArray) = synchronized(lock) {
        val peer = peers[peerId] ?: return@synchronized
        // Not kept in shares, so guests who join later don't get it.
        peer.out[1].add(channel, data, supersede = true)
        pump(peer, systemMicros())
    }

    /** The [AudioBus.bit]s some connected guest listens to over a fast link. */
    fun audioListeners(): Int = synchronized(lock) {
        val now = systemMicros()
        // Only connected guests with a route that fits an AUDIO_MAX packet count.
        peers.values.filter { it.state == PeerState.CONNECTED && Route.best(it.routes.values, now, AUDIO_MAX) != null }
            .fold(0) { m, p -> m or p.listening }
    }

    /** Queues a block for the guests listening to [bus]; [flushAudio] sends it. */
    fun sendAudio(bus: AudioBus, block: Long, gen: Int, playAt: Long, lead: Int, data: ByteArray) = synchronized(lock) {
        // The packet is built once and shared by all listeners: bus byte, long block, int gen,
        // long playAt, long send time, then data.
        val packet = Wire.packet(Wire.AUDIO, 29 + data.size) {
            put(bus.wire.toByte()); putLong(block); putInt(gen); putLong(playAt); putLong(systemMicros()); put(data)
        }
        peers.values.forEach { if (it.state == PeerState.CONNECTED && it.listening and bus.bit != 0) it.audio += packet }
    }

    fun flushAudio() = synchronized(lock) {
        val now = systemMicros()
        for (p in peers.values) {
            if (p.audio.isEmpty()) continue
            val r = Route.best(p.routes.values, now, AUDIO_MAX)
            if (r != null) p.audio.forEach { r.path.send(it) }
            // The queue is cleared even when no route fits, so those blocks are dropped.
            p.audio.clear()
        }
    }

    /** How far ahead (µs) each listening guest asked audio to be sent. */
    fun audioNeeds(): List<Long> = synchronized(lock) {
        peers.values.filter { it.state == PeerState.CONNECTED && it.listening != 0 && it.need >= 0 }.map { it.need }
    }

    private companion object {
        /**
         * Times in microseconds: 3 s until offline, 10 min for an invite.
         */
        const val OFFLINE_AFTER = 3_000_000L
        const val INVITE_FOR = 10 * 60_000_000L
        const val AUDIO_MAX = 30 + 961

        /**
         * Two lowercase hex digits per byte, used as map keys for tokens and nonces.
         */
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
}
