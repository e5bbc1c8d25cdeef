package com.brariria.app.audio

import com.brariria.console.BeatGrid
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import com.brariria.console.TrackLevels
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.HostEngine
import com.brariria.link.Role
import com.brariria.link.systemMicros
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

class Player(
    internal val host: HostEngine,
    private val library: Library,
    decoders: DecoderFactory,
    buffers: StemBuffers,
    laneBuilder: PeakLaneBuilder,
    private val scope: CoroutineScope,
    outputSampleRate: Int,
) {
    private val engine = NativeEngine.create(stemOutputIndex)

    /** What each load in flight is doing, by deck. */
    private val _loads = MutableStateFlow<Map<Role, DeckLoad>>(emptyMap())
    // Whether the controller is in the set; false until it is known.
    @Volatile private var controllerInSet: () -> Boolean = { false }

    /** Each deck's zoom wave. */
    private val _zoomWaves = MutableStateFlow<Map<Role, ZoomWave>>(emptyMap())

    private val decoders = decoders
    private val buffers = buffers
    private val laneBuilder = laneBuilder
    internal val lock = Any()
    private var applied = HashMap<Int, Float>()  // last applied state, by control id

    // Counts loads up; its low 16 bits are the serial of a deck's track.
    private var serial = 0
    internal val tracks = HashMap<Role, DeckTrack>()
    internal val loadIds = HashMap<Role, Int>()
    private val loadedAt = HashMap<Role, Long>()

    // Decoders waiting to load, and those whose track is on each deck.
    private val pending = HashMap<Role, Decoder>()
    private val active = HashMap<Role, Decoder>()
    // Stem decode job per deck.
    private val stemJobs = HashMap<Role, Job>()
    // Track id and retained handle of what sits on each deck.
    private val onDeck = HashMap<Role, Pair<String, Long>>()

    private val stemsReady = HashMap<Role, Int>()
    // Slot control ids that the next load on the deck gives back.
    private val borrowed = HashSet<Int>()
    private val stemLoad = HashMap<Role, IntArray>()
    // Cue positions per deck, with the serial of the track they belong to.
    private val cuesKept = HashMap<Role, Pair<Int, LongArray>>()
    private val cuesEdited = HashSet<Role>()
    @Volatile internal var released = false

/** Cancels the pending load when the deck is on Main, or when it started
 *  playing after being paused for the load, and tells the user why. */
private fun refuseLoad(
    deck: Role, decoder: Decoder, detail: TrackDetail, track: Track, paused: Boolean = false,
): Boolean {
    // Main wins when the control state says the deck cannot load; the player wins only when the
    // deck was paused for this load and now plays again.
    val autopilotWins = !Control.canLoad(deck, applied)
    val playerWins = paused && applied[Control.id(deck, 64)] == 1f
    if (!autopilotWins && !playerWins) return false
    // The refused load is removed from pending and its decoder cancelled, so a later check sees no
    // pending load for this decoder.
    pending.remove(deck); decoder.cancel()
    val name = detail.title.ifEmpty { "the track" }
    say(deck, track, if (autopilotWins)
        "${deck.label} is playing on Main, so $name wasn't loaded. " +
        "Pause it or take it off Main and load again." else
        "${deck.label} started playing, so $name wasn't loaded. Load it again.", failed = true)
    return true
}

// Publishes the load state of the deck.
private fun say(deck: Role, track: Track, text: String?, failed: Boolean = false) =
    _loads.update { it + (deck to DeckLoad(track.id, text, failed)) }

private fun finishLoad(
    deck: Role, detail: TrackDetail, track: Track, decoder: Decoder,
    grid: BeatGrid?, wave: ByteArray?, loadedAs: Ref.IntRef,
    levels: TrackLevels?, handle: Long, durationMs: Long,
) {
    var splicedBack = 0       // slots given back by this load
    val deckTrack: DeckTrack
    val wasPlaying: Boolean
    synchronized(lock) {
        // Checked again after taking the lock: a newer load for this deck replaces the pending
        // decoder, so a load that lost the race cancels its own decoder and stops here.
        if (released || pending[deck] !== decoder) { decoder.cancel(); return }
        if (refuseLoad(deck, decoder, detail, track)) return
        wasPlaying = applied[Control.id(deck, 64)] == 1f
    }
    // Pause the deck before its track is swapped.
    if (wasPlaying) host.setState(Control.id(deck, 64), 0f)
    // The lock is dropped while the deck is paused, so the pending decoder and the refusal are
    // checked again; passing wasPlaying lets a deck that started playing in that gap refuse the
    // load.
    synchronized(lock) {
        if (released || pending[deck] !== decoder) { decoder.cancel(); return }
        if (refuseLoad(deck, decoder, detail, track, wasPlaying)) return
        pending.remove(deck)
        // The decoder of the track being replaced is cancelled as the new one takes its place.
        active.put(deck, decoder)?.cancel()
        val d = index(deck)
        NativeEngine.load(engine, d, handle)
        applied[Control.id(deck, 64)] = 0f
        for (cue in detail.cues)
            if (cue.index >= 0) NativeEngine.command(engine, d, 6, cue.index, cue.ms.toFloat())
        // Stems still decoding for the previous track are stopped.
        stemJobs.remove(deck)?.cancel()
        stemsReady[deck] = 0
        stemLoad[deck] = IntArray(8)
        // The handle is retained for the deck before the previous one is released, so the deck
        // always holds one retained handle per track.
        NativeEngine.retain(handle)
        val stale = onDeck.put(deck, track.id to handle)
        // The track that just left the deck is released.
        if (stale != null) NativeEngine.release(stale.second)
        // Stems are started with the serial the track is about to get, masked to 16 bits the same
        // way as the serial below, so their progress matches loadIds.
        startStems(deck, (serial + 1) and 0xFFFF, handle, track.id)
        serial++
        deckTrack = DeckTrack(
            serial = (serial) and 0xFFFF,
            title = detail.title, artist = detail.artist,
            durationMs = durationMs.toInt(), bpm = grid?.bpm?.toFloat(),
            wave = wave, phase = grid?.firstBeatMs?.toFloat() ?: 0f,
            key = detail.key ?: "",
        )
        tracks[deck] = deckTrack; loadIds[deck] = deckTrack.serial
        cuesEdited.remove(deck)
        // Cue position per slot, -1 where the slot has no cue.
        val kept = LongArray(8) { i ->
            detail.cues.firstOrNull { it.index == i }
                ?.let { java.lang.Math.round(it.ms.toFloat().toDouble()) } ?: -1L
        }
        cuesKept[deck] = deckTrack.serial to kept
        loadedAt[deck] = systemMicros()
        // Zoom callbacks read this to tag their levels with the serial of this load.
        loadedAs.element = deckTrack.serial
        if (levels != null) _zoomWaves.update {
            it + (deck to ZoomWave(deckTrack.serial, levels.mix, levels.bass, levels.rate))
        }
        followMap(deck, deckTrack.serial, track.id)

        // Each borrowed slot of this deck is spliced back on the engine and its bit set, so slot 2
        // given back adds 0b100 to splicedBack.
        for (slot in 0 until 8) if (borrowed.remove(Control.id(deck, 96 + slot))) {
            NativeEngine.command(engine, d, 11, slot, 1f)
            splicedBack = splicedBack or (1 shl slot)
        }
    }
    // The play state is sent as paused again outside the lock, since the first pause was only sent
    // when the deck was playing.
    host.setState(Control.id(deck, 64), 0f)
    // Slots of this deck that are not borrowed now.
    val sent = synchronized(lock) {
        (0 until 8).filter { Control.id(deck, 96 + it) !in borrowed }.fold(0) { a, s -> a or (1 shl s) }
    }
    // Only slots given back by this load and still not borrowed get a fresh channel state.
    val fresh = Control.freshChannel(deck, splicedBack and sent, controllerInSet()) +
        Control.trackGain(deck, detail.lufs, host.controls())
    host.setStates(fresh + (Control.id(deck, 69) to Control.beatsPerBar(detail.grid?.beatsPerBar)))

    host.setDeckTrack(deck, deckTrack)

    allStemsOn(deck)
    publishStems(deck)
    publishLoad(deck)
    say(deck, track, null)

    // A track whose analysis is not settled keeps being followed under this serial and handle.
    if (!detail.settled) followAnalysis(deck, deckTrack.serial, handle, track.id, detail)
}

private fun zoomReady(deck: Role, loadedAs: Ref.IntRef, levels: ZoomLevels) =
    showZoom(deck, loadedAs.element, levels.finish(loadedAs.element))

private fun zoomDone(deck: Role, loadedAs: Ref.IntRef, levels: ZoomLevels) =
    showZoom(deck, loadedAs.element, levels.finish(loadedAs.element))

private fun onStemFailed(decoder: Decoder, error: Throwable) { decoder.cancel() }

private fun onStemOpened(
    length: Ref.LongRef, handle: Long, slot: Int, stem: Long, ms: Long,
) {
    length.element = ms
    NativeEngine.attachStem(handle, slot, stem)
}

private fun onStemProgress(
    me: Job, decoder: Decoder, length: Ref.LongRef, deck: Role,
    loadSerial: Int, slot: Int, from: Float, ms: Long,
) {
    // Once the stem job is no longer active, its decoder is cancelled instead of reporting
    // progress.
    if (!me.isActive) decoder.cancel()
    else if (length.element > 0)
        // Progress runs from the slot's starting fraction up to 1; with from 0.5 and half the stem
        // decoded it shows 0.75. Nothing is shown until the stem length is known.
        showLoad(deck, loadSerial, slot, from + (1f - from) * (ms.toFloat() / length.element).coerceIn(0f, 1f))
}

private companion object {

    val DECKS = listOf(Role.Left, Role.Right)
}

}
