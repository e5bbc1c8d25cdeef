package com.brariria.app.session

import android.content.Context
import android.os.SystemClock
import com.brariria.app.audio.SoundOutputs
import com.brariria.app.controller.Controllers
import com.brariria.app.library.Library
import com.brariria.app.library.Playlist
import com.brariria.app.library.StemKinds
import com.brariria.app.transport.AwareTransport
import com.brariria.app.transport.BleTransport
import com.brariria.app.transport.LanTransport
import com.brariria.app.transport.LinkSink
import com.brariria.app.transport.Transport
import com.brariria.app.transport.UsbJoinLink
import com.brariria.link.AudioBlock
import com.brariria.link.DeckView
import com.brariria.link.Invite
import com.brariria.link.JoinState
import com.brariria.link.JoinerEngine
import com.brariria.link.JoinerInfo
import com.brariria.link.JoinerListener
import com.brariria.link.Levels
import com.brariria.link.LinkKind
import com.brariria.link.NeedMeter
import com.brariria.link.Path
import com.brariria.link.ReceivedEvent
import com.brariria.link.Role
import com.brariria.link.systemMicros
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A guest's side of a joined set: the links to Host, the engine, audio playback and
 * the handover of the set to this device.
 */
class JoinSession(
    context: Context,
    private val invite: Invite,
    role: Role,
    private val library: Library,
    /** The playback half. */
    val audio: GuestAudio = GuestAudio(context),
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Latency, measured, not assumed: every newly seen block's wire time puts one sample in. */
    private val needs = NeedMeter()

    /** Per bus, the block index last counted in each slot, so no block is measured twice. */
    private val measured = Array(2) { LongArray(MEASURE_SLOTS) { -1L } }

    private val _info: MutableStateFlow<JoinerInfo>
    val info: StateFlow<JoinerInfo>

    private val _transports = MutableStateFlow<List<TransportStatus>>(emptyList())
    val transports: StateFlow<List<TransportStatus>> = _transports.asStateFlow()

    private val _events = MutableStateFlow<List<ReceivedEvent>>(emptyList())
    val events: StateFlow<List<ReceivedEvent>> = _events.asStateFlow()

    /** Live control state. */
    private val _controls = MutableStateFlow<Map<Int, Float>>(emptyMap())
    val controls: StateFlow<Map<Int, Float>> = _controls.asStateFlow()

    /** The live deck readouts. */
    private val _decks = MutableStateFlow<Map<Role, DeckView>>(emptyMap())
    val decks: StateFlow<Map<Role, DeckView>> = _decks.asStateFlow()

    val engine = JoinerEngine(invite, role, deviceName(context), object : JoinerListener {
        override fun onStateChanged(state: JoinState) {
            // denied, ended or lost: the links have nothing left to carry
            if (state == JoinState.DENIED || state == JoinState.ENDED ||
                state == JoinState.LOST) scope.launch { shutDownLinks() }
        }
        override fun onEvent(event: ReceivedEvent) {
            // The newest event goes first and only the last 20 are kept.
            _events.update { (listOf(event) + it).take(20) }
        }
        override fun onControlsChanged(values: Map<Int, Float>) { _controls.value = values }
        override fun onDecksChanged(decks: Map<Role, DeckView>) { _decks.value = decks }
        override fun onAudio(block: AudioBlock, arrived: Long) = played(block, arrived)
        override fun onShared(channel: Int, data: ByteArray) { sharedIn.trySend(channel to data) }
        /** 22 calls a move off; every other command is for the calibrator. */
        override fun onCommand(kind: Int, arg: Int, text: String) {
            // Command 22 ends staging even with no calibrator; other commands are dropped when
            // calibratorRef is null.
            if (kind == Command.MOVE_CANCEL) moveCalledOff() else calibratorRef?.onCommand(kind, arg, text)
        }
        override fun onBridge(kinds: Int, hostKinds: Int) { bridgeIn.trySend(kinds to hostKinds) }
    })

    private val _devices = MutableStateFlow<List<SharedDevice>>(emptyList())
    /** Every device in the set, as Host shares it. */
    val devices: StateFlow<List<SharedDevice>> = _devices.asStateFlow()

    private val _invite = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _invite.asStateFlow()

    /** Where the set is going, as Host shares it. */
    private val _handover = MutableStateFlow<HandoverStatus?>(null)
    val handover: StateFlow<HandoverStatus?> = _handover.asStateFlow()

    /** Takes a carried set over; without it this device can't host. */
    @Volatile internal var onCarry: ((Takeover) -> Unit)? = null

    /** Host announced somewhere else to be. */
    @Volatile var onMove: ((Invite) -> Unit)? = null

    /** The move was called off. */
    @Volatile var onCalledOff: (() -> Unit)? = null

    private val prepLock = Any()
    private var preparer: HandoverPreparer? = null
    private var prepared: HandoverPrepare? = null
    private var readyJob: Job? = null
    @Volatile private var progressAt = 0L
    @Volatile private var progressNote = ""

    private val guest = GuestPlaylist(engine)

    private val sharedIn = Channel<Pair<Int, ByteArray>>(Channel.UNLIMITED)

    val outputs: SoundOutputs = audio.outputs

    val calibrator = Calibrator(
        context.applicationContext, scope, outputs,
        engine::command,
        engine::localTime,
    )
    @Volatile private var calibratorRef: Calibrator? = calibrator

    private val _audioLink = MutableStateFlow(false)
    /** Whether the engine has a Wi-Fi path. */
    val audioLink: StateFlow<Boolean> = _audioLink.asStateFlow()

    private val sink = object : LinkSink {
        override fun addPath(path: Path) = engine.addPath(path)
        override fun onPacket(path: Path, packet: ByteArray) = engine.onPacket(path, packet)
        override fun onPathClosed(path: Path) = engine.onPathClosed(path)
        override fun heardOn(path: Path): Boolean = engine.hasHeardOn(path)
    }

    // ────── bridging — links this guest opens to relay for other devices ──────

    private val bridgeSink = object : LinkSink {
        // Bridged paths aren't added to the engine's own path set; their packets go to the
        // downstream handlers instead.
        override fun addPath(path: Path) {}
        override fun onPacket(path: Path, packet: ByteArray) = engine.onDownstream(path, packet)
        override fun onPathClosed(path: Path) = engine.onDownstreamClosed(path)
    }

    private val app = context.applicationContext

    private val passphrase = awarePassphrase(invite.setId, invite.hostKey)

    private val links = CopyOnWriteArrayList<Transport>()
    /** Links opened to relay for other devices. */
    private val bridgeLinks = CopyOnWriteArrayList<Transport>()
    private val linksLock = Any()
    private val linksDown = AtomicBoolean(false)

    /** Bridge requests from Host; only the latest matters. */
    private val bridgeIn = Channel<Pair<Int, Int>>(Channel.CONFLATED)

    private var wiredAt = Long.MIN_VALUE / 2

    private val cable = UsbJoinLink(sink, invite.setId)

    init {
        _info = MutableStateFlow(engine.info())
        _controls.value = engine.controls()
        info = _info.asStateFlow()
        // the audio side tells the engine which buses to listen to
        audio.bind { engine.setListen(it) }
        links.addAll(
            listOf(LinkKind.WIFI_AWARE, LinkKind.LAN, LinkKind.BLUETOOTH)
                .map { ownLink(it) },
        )
        links += cable
        links.forEach { it.start() }

        scope.launch {
            for ((channel, data) in sharedIn) onShared(channel, data)
        }
        // tell Host how many controllers are connected, on change and every 3 s
        scope.launch {
            var last = -1
            var at = 0L
            while (isActive) {
                val n = Controllers.connected.value.size
                val now = SystemClock.elapsedRealtime()
                // While not connected the last count is forgotten, so the first tick after
                // reconnecting always sends it.
                if (_info.value.state != JoinState.CONNECTED) {
                    last = -1
                } else if (n != last || now - at > CONTROLLERS_RESEND_MS) {
                    engine.command(Command.CONTROLLERS, n, "")
                    last = n
                    at = now
                }
                delay(500)
            }
        }
        scope.launch {
            for ((kinds, _) in bridgeIn) applyBridge(kinds)
        }
        scope.launch {
            while (isActive) {
                engine.tick()
                // The engine is ticked about every 5 ms for as long as the session scope lives.
                delay(TICK_MS)
            }
        }
        scope.launch {
            while (isActive) {
                val i = engine.info()
                _info.value = i
                _transports.value = links
                    .filter { it.supported && (it !== cable || cable.shown) }
                    .map { t ->
                        TransportStatus(
                            t.kind,
                            t.shownStatus(i.links.any { it.kind == t.kind && it.via == null && it.up }),
                        )
                    } + bridgeLinks
                    .filter { it.supported }
                    .map {
                        // A bridge link counts as relaying only while the engine's relaying mask
                        // has that link kind's bit set.
                        if ((i.relaying and it.kind.bit) != 0) TransportStatus(it.kind, "Relaying for other devices", true)
                        else TransportStatus(it.kind, it.status)
                    }
                _audioLink.value = engine.hasWifi()
                offerBridge(i)
                // Status, Wi-Fi flag and bridge offer refresh every 200 ms.
                delay(200)
            }
        }
        // tell Host how far ahead to send audio: the measured trip plus the slowest output
        // and a margin; with no outputs the measurements start over
        scope.launch {
            while (isActive) {
                delay(500)
                // With no output buses the old samples no longer describe a live path, so the
                // meter and every per-slot record are reset and nothing is sent.
                if (outputs.buses().isEmpty()) {
                    synchronized(needs) {
                        needs.clear()
                        measured.forEach { it.fill(-1L) }
                    }
                    continue
                }
                // The roll runs under the same lock as played() and the reset above, so samples
                // are never added while the meter is being cleared or read.
                val trip = synchronized(needs) { needs.roll() } ?: continue
                // Example: a 40,000 µs trip with a slowest output of 15,000 latency plus 5,000
                // earlier gives 40,000 + 20,000 + 10,000 = 70,000 µs asked of Host.
                val need = trip + (outputs.timing.needs.maxOfOrNull { it.latency + it.earlier } ?: 0L) + NEED_MARGIN
                engine.sendAudioNeed(need)
            }
        }
    }

    val playlist: Playlist get() = guest

    val setId: ByteArray get() = invite.setId
    val id: Int get() = engine.id

    private fun onShared(channel: Int, data: ByteArray) {
        when (channel) {
            com.brariria.app.session.Channel.DEVICES ->
                unpack(SharedDevices.serializer(), data)?.let { _devices.value = it.devices }

            com.brariria.app.session.Channel.INVITE -> {
                val text = data.toString(Charsets.UTF_8)
                val parsed = Invite.parse(text) ?: return
                // only this set's invite, and only one without a role
                if (parsed.setId.contentEquals(invite.setId) && parsed.role == null)
                    _invite.value = text
            }

            com.brariria.app.session.Channel.HANDOVER -> _handover.value =
                unpack(SharedHandover.serializer(), data)?.status

            com.brariria.app.session.Channel.HANDOVER_PREPARE -> unpack(HandoverPrepare.serializer(), data)?.let { prepare(it) }
            com.brariria.app.session.Channel.HANDOVER_CARRY -> carried(data)
            com.brariria.app.session.Channel.HANDOVER_MOVE -> unpack(HandoverMove.serializer(), data)?.let {
                Invite.parse(it.invite)?.let { dest -> onMove?.invoke(dest) }
            }

            else -> guest.onShared(channel, data)
        }
    }

    private fun prepare(p: HandoverPrepare) {
        // without a taker for the carry this device can't host; say so
        if (onCarry == null) {
            engine.command(Command.MOVE_FAILED, 0, "${deviceName(app)} can't host")
            return
        }
        // A second prepare only replaces the staged request; the existing preparer is reused, so
        // its progress and ready callbacks stay the ones already wired.
        val activePreparer = synchronized(prepLock) {
            prepared = p
            val existing = preparer
            if (existing != null) return@synchronized existing
            HandoverPreparer(
                scope, library, StemKinds.get(app),
                { f, note ->
                    // report at most every 250 ms, unless the note changed or it's done
                    val now = System.nanoTime()
                    // Progress is sent when done (f ≥ 1), when the note changes, or when at least
                    // 250,000,000 ns (250 ms) have passed; the percent is clamped to 0–100.
                    if (f >= 1f || note != progressNote || now - progressAt >= PROGRESS_EVERY_NS) {
                        progressAt = now; progressNote = note
                        engine.command(Command.MOVE_PROGRESS, (f * 100).toInt().coerceIn(0, 100), note)
                    }
                },
                { v -> sayReady(v) },
                { why -> engine.command(Command.MOVE_FAILED, 0, why) },
            ).also { preparer = it }
        }
        activePreparer.prepare(p)
    }

    /** Repeat the ready answer every second while this preparation is still the current one. */
    private fun sayReady(v: Int) {
        synchronized(prepLock) {
            // A ready answer for a version that is no longer the staged one is ignored.
            if (prepared?.version != v) return
            // Any earlier repeat loop is cancelled so at most one ready answer repeats at a time.
            readyJob?.cancel()
            readyJob = scope.launch {
                while (true) {
                    // The loop rechecks under the lock each second and ends on its own once the
                    // preparer is closed or a newer version is staged.
                    val stillMine = synchronized(prepLock) { preparer != null && prepared?.version == v }
                    if (!stillMine) break
                    engine.command(Command.MOVE_READY, 0, v.toString())
                    delay(READY_AGAIN_MS)
                }
            }
        }
    }

    /** The move was called off: release what was staged and tell the listener. */
    private fun moveCalledOff() {
        synchronized(prepLock) {
            readyJob?.cancel()
            preparer?.close()
            preparer = null
            prepared = null
        }
        onCalledOff?.invoke()
    }

    /** A live carry: deliver it, with what the staging made of it. */
    private fun carried(data: ByteArray) {
        val (carry, bytes) = unpackCarry(data) ?: run {
            engine.command(Command.MOVE_FAILED, 0, "The set didn't arrive whole")
            return
        }
        val prepared: Pair<HandoverPreparer, HandoverPrepare>
        synchronized(prepLock) {
            readyJob?.cancel()
            // If nothing is staged the carry is dropped with no answer; the ready repeats stop
            // either way.
            prepared = Pair(preparer ?: return, this.prepared ?: return)
        }
        val (prep, p) = prepared
        // Once the staged tracks are taken they must be handed on or released.
        val staged = prep.take(carry.decks.map { PrepareDeck(it.deck, it.trackId, it.stems) })
        if (staged == null) {
            engine.command(Command.MOVE_FAILED, 0, "The tracks weren't ready")
            return
        }
        // the set's time zero on the local clock
        val clockShiftUs = engine.localTime(0)
        val hand = onCarry
        if (hand == null) {
            // nothing to hand it to: release the staged tracks
            staged.forEach { it.release() }
            engine.command(Command.MOVE_FAILED, 0, "")
            return
        }
        hand(Takeover(p, carry, bytes, staged, clockShiftUs))
    }

    fun hosting(lan: String?) = engine.command(Command.MOVE_HOSTING, 0, lan.orEmpty())

    fun hostingFailed(why: String) = engine.command(Command.MOVE_FAILED, 0, why)

    fun moveHost(deviceId: Int) = engine.command(Command.MOVE_HOST, 0, deviceId.toString())

    fun cancelMove() { engine.command(Command.MOVE_CANCEL, 0, ""); moveCalledOff() }

    fun requestInvite() = engine.command(Command.INVITE, Command.ANY_ROLE, "")

    fun clearInvite() { _invite.value = null }

    /** Ask Host to remove another device. */
    fun remove(deviceId: Int) = engine.command(Command.REMOVE, 0, deviceId.toString())

    fun levels(): Levels = engine.levels()

    fun input(control: Int, value: Float, reliable: Boolean, at: Long? = null) =
        engine.input(control, value, reliable, at)
    fun setSurface(role: Role) { engine.setSurface(role); _info.value = engine.info() }
    fun attachCable() = cable.attach()

    /** Measure a block's wire time once and hand it to the audio side. */
    private fun played(block: AudioBlock, arrived: Long) {
        // a block that would play more than a second late is dropped
        val playAt = engine.localTime(block.playAt)
        // A block whose local play time is already more than 1,000,000 µs (one second) behind the
        // system clock is dropped before it is measured or pushed, so stale blocks never feed the
        // latency estimate.
        if (playAt < systemMicros() - STALE_AUDIO) return
        synchronized(needs) {
            // only a copy not yet counted adds its wire time
            val row = measured[block.bus.wire]; val slot = (block.block % MEASURE_SLOTS).toInt()
            // A slot is overwritten by any newer block that maps to it, so a duplicate is only
            // caught while it is within 512 blocks of the original.
            if (row[slot] != block.block) {
                row[slot] = block.block
                needs.add(arrived - block.sentAt)
            }
        }

        audio.push(block.bus.wire, block.block, block.gen, playAt, block.data)
    }

    private fun ownLink(kind: LinkKind): Transport = when (kind) {
        LinkKind.WIFI_AWARE ->
            AwareTransport.joiner(app, sink, invite.setId, passphrase, invite.awareProof())
        LinkKind.BLUETOOTH -> BleTransport(app, sink, invite.setId, false)
        // address from the invite
        else -> LanTransport(app, sink, invite.setId.hex(), false, invite.lanAddress)
    }

    /** Offer this device's radios as a bridge while it has had a wired (LAN or USB) link
     *  up within the last ten seconds. */
    private fun offerBridge(info: JoinerInfo) {
        if (info.state != JoinState.CONNECTED) return
        val now = SystemClock.elapsedRealtime()
        if (info.links.any { it.up && (it.kind == LinkKind.LAN || it.kind == LinkKind.USB) })
            wiredAt = now
        // wiredAt starts at Long.MIN_VALUE / 2 so this subtraction can't overflow and reads as not
        // cabled before any wired link has been seen.
        val cabled = now - wiredAt < 10_000
        // Without a recent wired link the offer is 0, withdrawing the radios.
        engine.offerBridge(if (cabled) radios(app) else 0, false)
    }

    private fun applyBridge(kinds: Int) {
        // Once the links are down no bridge change is applied, so a late request can't start a
        // radio after shutdown.
        synchronized(linksLock) { if (linksDown.get()) return
        for (kind in listOf(LinkKind.WIFI_AWARE, LinkKind.BLUETOOTH)) {
            val want = (kinds and kind.bit) != 0
            val open = bridgeLinks.firstOrNull { it.kind == kind }
            when {
                want && open == null -> {
                    // the radio's own joining link stops before it opens as a bridge
                    links.filter { it.kind == kind }.forEach { it.stop(); links.remove(it) }
                    val link: Transport =
                        if (kind == LinkKind.WIFI_AWARE)
                            AwareTransport.host(app, bridgeSink, invite.setId, passphrase, engine::hasHeardDownstream)
                        else BleTransport(app, bridgeSink, invite.setId, true)
                    bridgeLinks.add(link); link.start()
                }
                !want && open != null -> {
                    open.stop(); bridgeLinks.remove(open); engine.closeBridgeLinks(kind.bit)
                    // back to joining on that radio
                    if (links.none { it.kind == kind }) {
                        val own = ownLink(kind); links.add(own); own.start()
                    }
                }
            }
        } }
    }

    fun stop(keepAudio: Boolean = false) {
        engine.leave()
        // Closing the preparer under the lock also ends any ready repeat, since that loop needs a
        // non-null preparer.
        synchronized(prepLock) { readyJob?.cancel(); preparer?.close(); preparer = null }
        if (!keepAudio) audio.release()
        // the links go down on a scope of their own, after a short pause, and then the
        // session's scope is cancelled
        CoroutineScope(Dispatchers.Default).launch {
            delay(400)
            shutDownLinks()
            scope.cancel()
        }
    }

    /** Stops every link once, after a short pause, even if the caller is cancelled. */
    private suspend fun shutDownLinks() {
        // The compare-and-set makes this run once even though the state listener and stop() can
        // both call it; a later call returns at once.
        if (!linksDown.compareAndSet(false, true)) return
        // NonCancellable lets the pause and stops finish even when the calling coroutine is
        // cancelled, as stop() does right after.
        withContext(NonCancellable) {
            delay(300L)
            // Taken under linksLock so applyBridge can't open or swap a link while they are being
            // stopped; applyBridge checks linksDown under the same lock.
            synchronized(linksLock) { links.forEach { it.stop() }; bridgeLinks.forEach { it.stop() } }
        }
    }
}
