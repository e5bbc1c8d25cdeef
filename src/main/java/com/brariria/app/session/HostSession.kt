/*
 * Runs the host side of a set. A HostEngine takes packets from the Wi-Fi Aware, LAN, BLE, USB and
 * WebRTC transports through one shared sink. Its listener callbacks feed state flows for peers,
 * controls, joins and transports, and the UI collects those flows. Construction runs in a fixed
 * order because later pieces take earlier ones: the Player, then auto-mix, the playlist, the
 * playlist share and the calibration hub. Background loops then start on one supervisor scope.
 * Hosting can be handed to a connected peer: moveHost starts runMove, and moveCommand, endMove and
 * moveFailed all work on the one Move guarded by moveLock.
 */
package com.brariria.app.session

import android.content.Context
import com.brariria.app.audio.Player
import com.brariria.app.audio.TakeOver
import com.brariria.app.controller.Controllers
import com.brariria.app.library.HostPlaylist
import com.brariria.app.library.Library
import com.brariria.app.library.Playlist
import com.brariria.app.transport.AwareTransport
import com.brariria.app.transport.BleTransport
import com.brariria.app.transport.LanTransport
import com.brariria.app.transport.LinkSink
import com.brariria.app.transport.Transport
import com.brariria.app.transport.UsbTransport
import com.brariria.app.transport.WebRtcTransport
import com.brariria.link.Crypto
import com.brariria.link.HostEngine
import com.brariria.link.HostListener
import com.brariria.link.Invite
import com.brariria.link.LinkKind
import com.brariria.link.Path
import com.brariria.link.PeerInfo
import com.brariria.link.PeerState
import com.brariria.link.ReceivedEvent
import com.brariria.link.Role
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

/** Hosts a set on this device: the engine, its transports, the local player, and handing hosting to another peer. */
class HostSession(
  context: Context,
  private val library: Library,
  // Present when this device takes over a set that was hosted elsewhere.
  arrival: Arrival? = null,
  onStarted: (Boolean) -> Unit = {},
) {
  // With a SupervisorJob, one failed child such as a collector doesn't cancel the other loops;
  // stop cancels the whole scope after the links close.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val _peers = MutableStateFlow<List<PeerInfo>>(emptyList())
  // Replaced by refresh() on each join, on each peer change and every 250 ms in the status loop.
  val peers: StateFlow<List<PeerInfo>> = _peers.asStateFlow()
  private val _transports = MutableStateFlow<List<TransportStatus>>(emptyList())
  // Rebuilt every 250 ms from the transports that are supported, and that are already started in
  // the case of Wi-Fi Aware.
  val transports: StateFlow<List<TransportStatus>> = _transports.asStateFlow()
  private val _controls = MutableStateFlow<Map<Int, Float>>(emptyMap())
  // Maps control id to value. It is seeded from the engine in init and replaced whole on each
  // onControlsChanged.
  val controls: StateFlow<Map<Int, Float>> = _controls.asStateFlow()
  private val _lanAddress = MutableStateFlow<String?>(null)
  // Null until the LAN transport reports an address through onLocalAddress.
  val lanAddress: StateFlow<String?> = _lanAddress.asStateFlow()
  // People who just came in, newest first, capped at four.
  private val _joined = MutableStateFlow<List<PeerInfo>>(emptyList())
  // Example: with four entries, a fifth join puts the newcomer first and drops the oldest.
  // dismissJoined removes entries by peer id.
  val joined: StateFlow<List<PeerInfo>> = _joined.asStateFlow()
  // Count of joins during this session. It only ever climbs.
  private val _joinCount = MutableStateFlow(0)
  val joinCount: StateFlow<Int> = _joinCount.asStateFlow()
  // Latest surface declared by the local UI.
  private val surface = MutableStateFlow<Role?>(null)
  val name: String = deviceName(context)

  // The listener reads player, calHost and share through ?. so that a callback arriving before
  // init has assigned them is dropped rather than throwing.
  val engine: HostEngine = HostEngine(object : HostListener {
    override fun onJoined(peer: PeerInfo) {
      refresh()
      _joined.update { (listOf(peer) + it).take(4) }
      _joinCount.update { it + 1 }
    }
    override fun onPeersChanged() = refresh()
    override fun onEvent(peerId: Int, event: ReceivedEvent) { player?.event(event) }
    override fun onControlsChanged(values: Map<Int, Float>) {
      player?.controlsChanged(values); _controls.value = values
    }
    override fun onCommand(peerId: Int, kind: Int, arg: Int, text: String) {
      when (kind) {
        Command.INVITE -> {
          // 255 asks for an invite without a fixed role.
          val role = if (arg == Command.ANY_ROLE) null else Role.fromWire(arg) ?: return
          // An arg that fromWire doesn't recognise has already returned without a reply. If the
          // engine makes no invite for this peer, nothing is sent either. The invite goes only to
          // the asking peer, as URI bytes on the invite channel.
          val invite = engine.newInviteFor(peerId, role) ?: return
          engine.shareTo(peerId, Channel.INVITE, invite.toUri().toByteArray())
        }
        // Non-numeric text and id 0 are ignored. 0 stands for this device, as the token map in
        // runMove shows.
        Command.REMOVE -> text.toIntOrNull()?.takeIf { it != 0 }?.let { remove(it) }
        // Calibration traffic goes to the calibration hub.
        Command.CAL_START, Command.CAL_OUTPUTS, Command.CAL_RESULT -> calHost?.onCommand(peerId, kind, arg, text)
        // A guest reports whether it has a controller of its own.
        Command.CONTROLLERS -> if (arg > 0) guestControllers.add(peerId) else guestControllers.remove(peerId)
        // moveHost re-checks canHost and that no move is running, so a guest's request can't start
        // a second move or target an unfit peer.
        Command.MOVE_HOST -> text.toIntOrNull()?.let { moveHost(it) }
        // moveCommand ignores these when no move runs. Apart from the cancel, it also ignores them
        // unless they come from the target.
        Command.MOVE_CANCEL, Command.MOVE_PROGRESS, Command.MOVE_READY, Command.MOVE_FAILED, Command.MOVE_HOSTING ->
          moveCommand(peerId, kind, arg, text)
        else -> share?.onCommand(kind, arg, text)
      }
    }
  }, privateKey = arrival?.privateKey, arrivedSetId = arrival?.setId)
  // Guests that have a controller connected; see controllerInSet.
  private val guestControllers: MutableSet<Int> = ConcurrentHashMap.newKeySet()

  // The local player, made once during construction.
  @Volatile
  var player: Player? = null
    private set
  @Volatile
  private var calHost: CalHost? = null
  // Assigned in init only after the hub exists, because the two refer to each other.
  val calibrator: Calibrator
  val playlist: Playlist
  @Volatile
  private var share: PlaylistShare? = null
  // At the cut, hold() pauses it and moveFailed resumes it. stop closes it, and runMove won't cut
  // while it is mixing.
  private val autoMix: HostAutoMix

  // Feeds packets from every transport into the engine.
  private val sink = object : LinkSink {
    // Nothing is done for a new path; the engine hears only of packets and closes.
    override fun addPath(path: Path) {}
    override fun onPacket(path: Path, packet: ByteArray) = engine.onPacket(path, packet)
    override fun onPathClosed(path: Path) = engine.onPathClosed(path)
  }
  // Hex form of the set id, for the LAN transport.
  private val setIdHex = engine.setId.hex()

  // Every transport the host listens on.
  private val links: List<Transport>

  // Wi-Fi Aware; on arrival it waits for startAware().
  private val aware: Transport
  // True once Wi-Fi Aware runs. For a fresh set it is set in init; on arrival it is set by the
  // first startAware(), where compareAndSet makes repeat calls start it only once.
  private val awareStarted = AtomicBoolean(false)

  // Called with this device's invite to the new host once hosting has moved.
  @Volatile
  var onMoved: ((Invite) -> Unit)? = null

  // Guards move and its version, readyFor and cut.
  private val moveLock = Any()
  // Null when no move runs. There is at most one move at a time, since moveHost only sets this
  // while it is null.
  private var move: Move? = null

  // What the overlay shows, and nothing at all when no move is running.
  private val _handover = MutableStateFlow<HandoverStatus?>(null)
  val handover: StateFlow<HandoverStatus?> = _handover.asStateFlow()

  init {
    if (arrival != null) {
      // Restores the controls, decks and invites of the set this device takes over.
      engine.restore(arrival.controls, arrival.decks)
      engine.addInvites(arrival.tokens)
    }
    // Read after restore, so on arrival the flow starts with the carried controls.
    _controls.value = engine.controls()
    // The take-over callback may fire before auto-mix exists, so it waits for it here.
    val autoMade = CompletableDeferred<HostAutoMix>()
    // Null for a fresh set. onStarted is only called from this callback, so this class never calls
    // it for a fresh set.
    val takeOver: TakeOver? = arrival?.let { carry ->
      carry.takeOver { ok ->
        if (ok && carry.autoOn) scope.launch {
          AutoMixStarter(autoMade, carry)()
        }
        onStarted(ok)
      }
    }
    val made = Player(context.applicationContext, engine, library, takeOver)
    // The player asks at run time, so it sees guests' controller reports as they arrive.
    made.controllerInSet = { controllerInSet() }
    player = made
    val auto = HostAutoMix(scope, library, made, engine, MixStore(File(context.filesDir, "recorded-mixes.json")))
    // Completed right after creation, which releases any take-over callback waiting on it.
    autoMade.complete(auto)
    autoMix = auto
    playlist = HostPlaylist(library, made, auto)
    // Whether anyone besides the host is in the set.
    val others = MutableStateFlow(false)
    // True while any peer is CONNECTED; the playlist share receives this flow.
    scope.launch { peers.collect { ps -> others.value = ps.any { it.state == PeerState.CONNECTED } } }
    // Made after the engine is live, so unmatched commands that arrive earlier reach a null share
    // and are dropped.
    share = PlaylistShare(scope, library, made, engine, auto, others)
    val app = context.applicationContext
    val hostKey = engine.hostKey
    // LAN and USB are always offered, on top of whatever radios(app) reports.
    engine.setLinkKinds(radios(app) or LinkKind.mask(listOf(LinkKind.LAN, LinkKind.USB)))
    aware = AwareTransport.host(app, sink, engine.setId, awarePassphrase(engine.setId, hostKey), engine::onAwareLink)
    links = listOf(
      aware,
      LanTransport(app, sink, setIdHex, true, onLocalAddress = { address -> engine.setLanAddress(address); _lanAddress.value = address }),
      BleTransport(app, sink, engine.setId, true),
      UsbTransport(sink),
      WebRtcTransport(engine.setId, hostKey, engine.signalKey(), sink),
    )
    // On arrival Wi-Fi Aware is held back until startAware().
    links.forEach { if (it !== aware || arrival == null) it.start() }
    // On arrival this stays false, so the status loop hides Aware until startAware().
    if (arrival == null) awareStarted.set(true)
    // Drives the engine's timers.
    scope.launch {
      // Runs until stop cancels the scope; each pass ticks the engine, then waits TICK_MS.
      while (isActive) { engine.tick(); delay(TICK_MS) }
    }
    val hostName = name
    // The hub and the calibrator refer to each other, so the hub reads it lazily.
    lateinit var cal: Calibrator
    val calHub = CalHost(scope, engine, hostName, made.outputs) { cal }
    // The calibrator's own commands reach the hub as peer 0, this device, through the same
    // onCommand path that guests' commands use.
    cal = Calibrator(app, scope, made.outputs,
      { kind, arg, text -> calHub.onCommand(0, kind, arg, text) }) { it }
    calibrator = cal
    calHost = calHub
    // Tells the engine who hosts and on which surface whenever the peers or the surface change.
    scope.launch {
      // distinctUntilChanged keeps setHostStatus from running on every 250 ms peer refresh. It
      // runs only when the name, the connected count or the surface actually changes.
      combine(peers, surface) { peers, surface ->
        Triple(hostName, peers.count { it.state == PeerState.CONNECTED }, surface)
      }.distinctUntilChanged().collect { (host, count, surface) ->
        engine.setHostStatus(host, count, surface)
      }
    }
    // Shares the device list and the handover status with the guests.
    val devices = HostSessionDevices(hostName, this)
    scope.launch {
      combine(peers, surface) { peers, surface -> devices(peers, surface) }
        .distinctUntilChanged().collect(DeviceShareCollector(this@HostSession))
    }
    // Every handover value, null included, is passed to the collector that shares it with guests.
    scope.launch { handover.collect(HandoverShareCollector(this@HostSession)) }
    // Refreshes the peer list and the status of the transports that are on.
    scope.launch {
      while (isActive) {
        refresh()
        // A transport shows as in use when any peer has an up link of its kind.
        _transports.value = links
          .filter { it.supported && (it !== aware || awareStarted.get()) }
          .map { t -> TransportStatus(t.kind, t.shownStatus(peers.value.any { p -> p.links.any { it.kind == t.kind && it.up } })) }
        delay(250)
      }
    }
    // A finished handover does not keep its card on screen.
    scope.launch {
      // Each emission waits three seconds, then clears the card only if the stage is DONE by then.
      // StateFlow keeps just the latest value, so a DONE that arrives during an earlier wait is
      // cleared up to six seconds after it appears.
      _handover.collect {
        delay(3000)
        _handover.update { if (it?.stage == HandoverStage.DONE) null else it }
      }
    }
  }

  // Feeds both combine loops in init: host status and the shared device list.
  fun setSurface(role: Role) {
    surface.value = role
  }

  // A controller on this device, or a guest in the set that has one.
  fun controllerInSet(): Boolean {
    val localControllers = Controllers.connected.value
    // OFFLINE guests still count, so a brief drop doesn't change the answer. Ids that are no
    // longer in the peer list match nothing, so a removed guest stops counting even though its id
    // stays in guestControllers.
    val guestHasController = peers.value.any { it.id in guestControllers &&
          (it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE) }
    return localControllers.isNotEmpty() || guestHasController
  }

  fun startAware() {
    // Does nothing for a fresh set, where init already started Aware.
    if (awareStarted.compareAndSet(false, true)) aware.start()
  }

  fun newInvite(role: Role?): Invite = engine.newInvite(role)

  /**
   * Whether this peer can take hosting: it is connected over a direct fast link that isn't
   * the web relay, and someone here listens for the move.
   */
  fun canHost(p: PeerInfo): Boolean =
    onMoved != null && p.state == PeerState.CONNECTED &&
      p.links.any { it.up && it.kind.fast && it.kind != LinkKind.WEB && it.via == null }
  // Reads engine.peers() directly instead of the peers flow, which can be up to 250 ms old. The
  // lock covers only claiming the move slot.
  fun moveHost(peerId: Int) {
    val target = engine.peers().firstOrNull { it.id == peerId } ?: return
    if (!canHost(target)) return
    val m = synchronized(moveLock) {
      if (move != null) return
      Move(peerId, target.name).also { move = it }
    }
    // The status is set before the job launches, so the overlay shows the move from its start.
    _handover.value = HandoverStatus(peerId, target.name, HandoverStage.PREPARING, 0f, "Getting the tracks ready")
    m.job = scope.launch { runMove(m) }
  }

  // tell = true sends MOVE_CANCEL to the target. Nothing happens when no move runs or once the cut
  // is made.
  fun cancelMove() {
    endMove(null, "Called off", tell = true)
  }

  /**
   * Ends the move, once. Only acts if [m] is still the running move (or [m] is null), and
   * never once the cut has been made.
   */
  private fun endMove(m: Move?, why: String?, tell: Boolean, failed: Boolean = false) {
    val ended = synchronized(moveLock) {
      val cur = move ?: return
      if (m != null && cur !== m) return
      // Once the cut is made, hosting is on its way and has no way back.
      if (cur.cut) return
      move = null
      cur
    }
    // Cancelling stops runMove at its next suspension point.
    ended.job?.cancel()
    if (tell) engine.command(ended.to, Command.MOVE_CANCEL, 0, why ?: "")
    // Only a failure leaves a card; any other end clears the overlay at once.
    _handover.value = if (failed) {
      HandoverStatus(ended.to, ended.name, HandoverStage.FAILED, note = why)
    } else null
    // A failure is shown for a while, then cleared.
    if (failed) scope.launch {
      delay(FAILED_SHOWS_MS)
      _handover.update { if (it?.stage == HandoverStage.FAILED) null else it }
    }
  }

  // Commands about a running move: 22 ends it, 23 reports progress, 24 says a prepare
  // version is ready, 25 says preparing failed, 26 carries the new host's address.
  private fun moveCommand(peerId: Int, kind: Int, arg: Int, text: String) {
    // The move is read once under the lock. endMove and moveFailed check it again, so a command
    // that races a newer move can't end that newer one.
    val m = synchronized(moveLock) { move } ?: return
    if (kind == Command.MOVE_CANCEL) {
      // A cancel from the target is a failure only if it carries a reason, and nothing is sent
      // back. A cancel from anyone else clears the overlay and is passed on to the target.
      // Example: a guest sends an empty cancel; the target is told "Called off" and no FAILED card
      // is shown.
      if (!m.cut) endMove(m, text.ifEmpty { "Called off" },
        tell = peerId != m.to, failed = peerId == m.to && text.isNotEmpty())
      return
    }
    // The rest only counts from the target.
    if (peerId != m.to) return
    // Any command from the target counts as an answer and turns off the silence check in runMove.
    m.heard = true
    when (kind) {
      // Example: arg 150 is clamped to 100 and shown as 1.0, and arg 40 shows as 0.4. Progress is
      // ignored after the cut, so MOVING stays at 1.
      Command.MOVE_PROGRESS -> if (!m.cut) _handover.update {
        it?.copy(progress = arg.coerceIn(0, 100) / 100f, note = text.ifEmpty { it.note })
      }
      // A ready for an older version is dropped, so runMove cuts only when the target has prepared
      // the latest decks.
      Command.MOVE_READY -> text.toIntOrNull()?.let { synchronized(moveLock) { if (it == m.version) m.readyFor = it } }
      // Before the cut, the move ends as FAILED without a message back. After the cut, moveFailed
      // undoes the freeze and tells the target.
      Command.MOVE_FAILED -> if (m.cut) moveFailed(m, text) else endMove(m,
        text.ifEmpty { "${m.name} couldn't get ready" }, tell = false, failed = true)
      // Releases the await in runMove; since a deferred completes only once, later reports are
      // ignored.
      Command.MOVE_HOSTING -> m.hosting.complete(text)
    }
  }

  // Loops every MOVE_POLL_MS until the move ends. Each pass checks that the target answers and is
  // still connected, and sends a new prepare when the decks change. When the target is ready for
  // the latest version and no mix runs, it freezes, makes the cut and carries the set across.
  private suspend fun runMove(m: Move) {
    // What the decks hold now, as the target has to prepare them.
    fun decksNow(p: Player): List<PrepareDeck> =
      p.handoverDecks().map { (deck, trackId, stems) -> PrepareDeck(deck, trackId, stems) }

    val made = player ?: return
    // Read once per move and sent with every prepare; null when nobody is signed in.
    val auth = library.currentSignIn()?.let { a ->
      SharedSignIn(a.token, a.expiresAt, a.user.displayName, a.user.email)
    }
    var lastSent: List<PrepareDeck>? = null
    // nanoTime is monotonic, so clock changes don't affect the silence timeout.
    val askedAt = System.nanoTime()
    while (true) {
      // Gives up if the target hasn't answered within ten seconds.
      if (!m.heard && System.nanoTime() - askedAt > SILENT_MOVE_NS) {
        endMove(m, "${m.name} can't take over hosting", tell = true, failed = true)
        return
      }
      // Uses the engine's live list, so a target that drops is noticed on the next poll.
      if (engine.peers().none { it.id == m.to && it.state == PeerState.CONNECTED }) {
        endMove(m, "${m.name} left the set", tell = false, failed = true); return
      }
      // A new prepare goes out whenever the decks change.
      val want = decksNow(made)
      if (want != lastSent) {
        lastSent = want
        // The version is bumped under the lock, so moveCommand compares MOVE_READY against the
        // number this prepare carries. Example: the decks change twice, giving versions 1 and 2,
        // and a late ready for 1 is ignored.
        val v = synchronized(moveLock) { m.version++; m.version }
        // Carries the new set id and private key from this Move, not this host's own.
        val prepare = HandoverPrepare(v, b64(m.setId), b64(m.keys.privateKey), auth, want)
        engine.shareTo(m.to, Channel.HANDOVER_PREPARE, pack(HandoverPrepare.serializer(), prepare))
      }
      val ready = synchronized(moveLock) { m.readyFor == m.version }
      if (ready && !autoMix.mixing) {
        // The engine is frozen before the player. If the player can't freeze or the decks changed,
        // both are undone and the next poll tries again.
        engine.setFrozen(true)
        if (made.freeze()) {
          // The decks may have changed while freezing; only cut if the target prepared these.
          if (decksNow(made) == lastSent) {
            // Checks again under the lock: if the move ended meanwhile, it thaws and returns.
            // Otherwise it sets cut, and from then on endMove and cancels do nothing.
            synchronized(moveLock) { if (move !== m) { made.thaw(); engine.setFrozen(false); return } ; m.cut = true }
            // Revoked invites stop anyone from joining this device after the cut.
            engine.revokeInvites()
            // The auto-mix state is read before hold() pauses it.
            val auto = autoMix.carry()
            autoMix.hold()
            _handover.update { it?.copy(stage = HandoverStage.MOVING, progress = 1f, note = "Moving the music") }
            // Runs on the IO dispatcher; a null result fails the move, and moveFailed undoes the
            // freeze.
            val carried = withContext(Dispatchers.IO) { CarryTaker(made)() }
            if (carried == null) { moveFailed(m, "The music couldn't be handed over"); return }
            val (snapshot, timeline) = carried
            // Everyone who stays in the set follows to the new host.
            val receivers = engine.peers().filter { it.id != m.to &&
              (it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE) }
            // One fresh token per follower; 0 is this device's own.
            val tokens = ((receivers.map { it.id } + 0).associateWith { Crypto.randomBytes(16) })
            val carry = HandoverCarry(
              timeline[0].toLong(), timeline[1].toLong(), timeline[2],
              engine.controls(),
              made.carryDecks().map { (deck, c) -> CarriedDeck.of(deck, c.trackId, c.track, c.loadId, c.stems, c.zoom) },
              made.carrySerial(),
              made.carryBorrowed(),
              tokens.mapValues { b64(it.value) }, auto.first, auto.second, auto.third,
            )
            val bundle = packCarry(carry, snapshot)
            // Four mebibytes is the cap. A bigger bundle fails the move even after the cut, and
            // moveFailed thaws and resumes here.
            if (bundle.size > 4 * 1024 * 1024) {
              moveFailed(m, "The set is too big to hand over"); return
            }
            engine.shareTo(m.to, Channel.HANDOVER_CARRY, bundle)
            // The new host answers with its LAN address, which may be empty.
            val lan = withTimeoutOrNull(HOSTING_WAIT_MS) { m.hosting.await() }
            // If the target doesn't report within HOSTING_WAIT_MS, the move fails even though the
            // carry was already sent.
            if (lan == null) { moveFailed(m, "${m.name} didn't take over in time"); return }
            // Everyone else gets an invite to the new host.
            val from = m.keys.publicKey
            for (peer in receivers) {
              // Each follower's invite holds its own token. An empty LAN address becomes null.
              val invite = Invite(m.setId, from, tokens.getValue(peer.id), null, lan.ifEmpty { null })
              engine.shareTo(peer.id, Channel.HANDOVER_MOVE,
                pack(HandoverMove.serializer(), HandoverMove(invite.toUri(), m.to, m.name)))
            }
            _handover.update { it?.copy(stage = HandoverStage.DONE, note = null) }
            // Uses the token stored under 0.
            onMoved?.invoke(Invite(m.setId, from, tokens.getValue(0), null, lan.ifEmpty { null }))
            return
          }
          // Reached when the decks changed during the freeze; the player is thawed and the engine
          // is unfrozen below.
          made.thaw()
        }
        engine.setFrozen(false)
      }
      // The target is ready but the cut has to wait; say what for.
      if (ready) {
        // Example: ready while mixing shows the mix note. Ready without mixing means the freeze
        // failed or the decks changed, so it shows the loading note.
        val waiting = if (autoMix.mixing) "Waiting for the mix to finish" else "Waiting for a track to finish loading"
        _handover.update { if (it?.stage == HandoverStage.PREPARING) it.copy(progress = 1f, note = waiting) else it }
      }
      delay(MOVE_POLL_MS)
    }
  }

  // Unlike endMove, this also acts after the cut, and it always sends an empty cancel to the
  // target.
  private fun moveFailed(m: Move, why: String) {
    synchronized(moveLock) { if (move !== m) return; move = null }
    engine.command(m.to, Command.MOVE_CANCEL, 0, "")
    // Whatever was frozen waiting for the cut is freed, since hosting stays here.
    player?.thaw()
    engine.setFrozen(false)
    // Undoes the hold() made at the cut.
    autoMix.resume()
    // An empty reason gets a default note.
    _handover.value = HandoverStatus(m.to, m.name, HandoverStage.FAILED, note = why.ifEmpty { "Hosting didn't move" })
    scope.launch {
      delay(FAILED_SHOWS_MS)
      _handover.update { if (it?.stage == HandoverStage.FAILED) null else it }
    }
  }

  // Fades the local output.
  fun fadeOut(seconds: Double) = player?.let { it.fade(0f, seconds) }
  fun fadeIn(seconds: Double) = player?.let { it.fade(1f, seconds) }
  fun dismissJoined(peerId: Int) {
    _joined.update { list -> list.filterNot { it.id == peerId } }
  }
  // Also reached from a guest's REMOVE command.
  fun remove(peerId: Int) {
    engine.remove(peerId)
  }

  fun input(control: Int, value: Float, reliable: Boolean, at: Long? = null) {
    engine.input(control, value, reliable, at)
  }

  private fun refresh() {
    _peers.value = engine.peers()
  }

  /** Ends this host's part: drops every peer, closes the player and then the links. */
  fun stop() {
    // Cancels a running move's job so runMove stops.
    synchronized(moveLock) { move?.job?.cancel() }
    engine.peers().forEach { engine.remove(it.id) }
    engine.revokeInvites()
    autoMix.close()
    // Released on its own scope, so stop returns without waiting for the player.
    CoroutineScope(Dispatchers.Default).launch { player?.release() }
    // A short pause before the links go.
    CoroutineScope(Dispatchers.Default).launch {
      // After 300 ms the links stop, then the scope is cancelled, ending every loop started in
      // init.
      delay(300); links.forEach { it.stop() }
      scope.cancel()
    }
  }

  /** A hosting move in progress. */
  private inner class Move(val to: Int, val name: String) {
    /**
     * Eight random bytes and a fresh key pair make up the new host's set identity, which is sent
     * in each prepare.
     */
    val setId = Crypto.randomBytes(8)
    val keys = Crypto.generateKeyPair()
    // The latest prepare sent, and the one the target says it is ready for.
    var version = 0
    /**
     * Starts at -1 so that nothing counts as ready before the first prepare: the version starts at
     * 0, and the first prepare sent is 1.
     */
    var readyFor = -1
    val hosting = CompletableDeferred<String>()
    /**
     * Read and written under moveLock; once true, endMove won't end the move.
     */
    var cut = false
    var job: Job? = null
    /**
     * Written from command callbacks and read by runMove without the lock.
     */
    @Volatile
    var heard = false
  }
}
