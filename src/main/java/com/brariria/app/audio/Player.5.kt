package com.brariria.app.audio

import com.brariria.app.library.Library
import com.brariria.console.TrackDetail
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.HostEngine
import com.brariria.link.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Player(
    private val host: HostEngine,
    private val library: Library,
    private val scope: CoroutineScope,
    private val engine: Long,
) {

    /** Per-deck zoom wave, tagged with the serial of the track the deck holds. */
    private val _zoomWaves = MutableStateFlow<Map<Role, ZoomWave>>(emptyMap())

    /**
     * Per-deck phrase layout for the stem strips. A deck's entry is dropped whenever a new map is
     * followed for it.
     */
    private val _phrases = MutableStateFlow<Map<Role, Phrases>>(emptyMap())
    val phrases: StateFlow<Map<Role, Phrases>> = _phrases.asStateFlow()
    private val phraseJobs = HashMap<Role, Job>()

    private val lock = Any()
    private var applied = HashMap<Int, Float>()

    private var serial = 0

    private val tracks = HashMap<Role, DeckTrack>()

    // Per-deck load token; deferred work acts only while it still matches the load it was started for.
    private val loadIds = HashMap<Role, Int>()

    // Per-deck stem-loader coroutine.
    private val stemJobs = HashMap<Role, Job>()

    // Per-deck currently loaded track: (trackId, engine handle).
    private val onDeck = HashMap<Role, Pair<String, Long>>()

    // Per-deck stem state; missing or 0 means no stems are loaded yet.
    private val stemsReady = HashMap<Role, Int>()

    @Volatile
    private var released = false

    /** Shows `wave` on `deck`, as long as the deck still holds the load it was made for. */
    private fun showZoom(deck: Role, loadSerial: Int, wave: ZoomWave) {
        // The deck's track and load token are read together under the lock, so a reload in between
        // cannot attach this wave to the wrong track.
        synchronized(lock) {
            val t = tracks[deck]
            if (!released && t != null && loadIds[deck] == loadSerial) {
                // The wave takes the serial of the track now on the deck, not the one it was built
                // with.
                _zoomWaves.update { it + (deck to ZoomWave(t.serial, wave.mix, wave.bass, wave.binsPerSecond)) }
            }
        }
    }

    /**
     * Drops `deck`'s phrase layout, requests `trackId`'s phrase map and follows it as the library's
     * map revisions change.
     */
    private fun followMap(deck: Role, loadSerial: Int, trackId: String) {
        // Cancels the previous follower first, so two collectors never write the same deck's
        // layout.
        phraseJobs.remove(deck)?.cancel()
        _phrases.update { it - deck }
        // The job stays keyed by deck, so the next followMap for the deck cancels it.
        phraseJobs[deck] = scope.launch {
            library.requestMap(trackId)
            library.mapRevision
                .map { library.cachedMap(trackId) }
                .distinctUntilChanged { prev, next -> prev === next }
                .collect { map -> showPhrases(deck, loadSerial, map) }
        }
    }

    // Pins the engine handle while the stems load. The ATOMIC start makes the body, and with it the
    // finally that drops the pin, run even if the job is cancelled before it starts.
    private fun startStems(deck: Role, loadSerial: Int, handle: Long, trackId: String) {
        // Retained before the launch so the handle cannot be freed between this call and the
        // loader's first step.
        NativeEngine.retain(handle)
        stemJobs[deck] = scope.launch(Dispatchers.IO, start = CoroutineStart.ATOMIC) {
            try {
                loadStems(deck, loadSerial, handle, trackId)
            } finally { NativeEngine.release(handle) }
        }
    }

    /**
     * Polls the track's detail until its analysis settles, giving up when the deck's load is
     * superseded or the watch limit passes. Once settled, the analyzed grid is applied if the track
     * loaded without one, and the loudness gain is set if the track loaded without a LUFS value.
     */
    private fun followAnalysis(
        deck: Role,
        loadSerial: Int,
        handle: Long,
        trackId: String,
        loaded: TrackDetail,
    ) {
        scope.launch {
            // Milliseconds from the monotonic clock; with the 15 s poll and 120 min limit this
            // allows about 480 polls.
            val deadline = System.nanoTime() / 1_000_000 + ANALYSIS_WATCH_LIMIT_MS
            var detail: TrackDetail? = null
            while (detail == null || !detail.settled) {
                delay(ANALYSIS_POLL_MS)
                // Checked after each delay so a superseded load or a release stops the poll before
                // it touches the library again.
                if (!synchronized(lock) { !released && loadIds[deck] == loadSerial }) return@launch
                if (System.nanoTime() / 1_000_000 > deadline) return@launch
                // A failed lookup counts as unsettled, so polling continues until the deadline.
                detail = runCatching { library.detail(trackId) }.getOrNull()
            }
            // The loop exits only once detail is non-null and settled, so the assertion cannot
            // fail here.
            val final = detail!!

            library.requestMap(trackId, true)

            // The analyzed grid only replaces a missing one; a grid known at load time is kept.
            val grid = final.grid.takeIf { loaded.grid == null }

            val fixed: DeckTrack? = synchronized(lock) {
                // Returning from inside the lock leaves the launch entirely, so neither the grid
                // nor the gain is applied when the deck was emptied or reloaded.
                val old = tracks[deck] ?: return@launch
                // The handle must still be the one this watch started for, so grid changes never
                // reach an engine handle of a later load.
                if (released || loadIds[deck] != loadSerial || onDeck[deck]?.second != handle) return@launch

                // Start the stem load if no stems are in and no loader is running.
                if ((stemsReady[deck] ?: 0) == 0
                    && stemJobs[deck]?.isActive != true
                ) startStems(deck, loadSerial, handle, trackId)

                if (grid == null) null else {
                    NativeEngine.setGrid(handle, grid.bpm, grid.firstBeatMs)
                    // Masking keeps the serial within 16 bits, so 65535 is followed by 0.
                    serial++
                    val fresh = old.copy(
                        serial = serial and 0xFFFF,
                        bpm = grid.bpm.toFloat(),
                        wave = final.overviewWaveBytes() ?: old.wave,
                        firstBeatMs = grid.firstBeatMs.toFloat(),
                        key = final.key ?: old.key,
                    )
                    tracks[deck] = fresh
                    // Re-tag the deck's zoom wave and phrase layout with the new serial.
                    _zoomWaves.update { waves ->
                        waves[deck]?.let { waves + (deck to ZoomWave(fresh.serial, it.mix, it.bass, it.binsPerSecond)) } ?: waves
                    }
                    _phrases.update { layouts ->
                        layouts[deck]?.let { layouts + (deck to it.withSerial(fresh.serial)) } ?: layouts
                    }
                    fresh
                }
            }
            // Host calls are made outside the lock, using the snapshot built while it was held.
            if (fixed != null) {
                // Passes null when there is no analyzed grid.
                host.setState(Control.id(deck, 69), Control.beatsPerBar(grid?.beatsPerBar))
                host.setDeckTrack(deck, fixed)
            }
            // The load-time detail had no loudness; apply the gain from the settled one.
            if (loaded.lufs == null && final.lufs != null) {
                val correction = Control.trackGain(deck, final.lufs, host.controls())
                // Read under the lock because the applied map is shared; when gated, only the
                // first control of the correction is sent.
                val ungated = synchronized(lock) { Control.canLoad(deck, applied) }
                host.setStates(if (ungated) correction else correction.take(1))
            }
        }
    }

    /**
     * Poll 15 s, limit 120 min.
     */
    private companion object {
        /** Interval between polls of the track's detail while its analysis is unsettled. */
        const val ANALYSIS_POLL_MS = 15_000L

        /** How long a track's analysis is followed before giving up. */
        const val ANALYSIS_WATCH_LIMIT_MS = 120L * 60 * 1_000
    }
}
