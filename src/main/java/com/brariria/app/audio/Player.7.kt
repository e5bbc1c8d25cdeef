package com.brariria.app.audio

import android.util.Log
import com.brariria.app.library.Library
import com.brariria.link.Control
import com.brariria.link.HostEngine
import com.brariria.link.Role
import com.brariria.link.systemMicros
import kotlin.concurrent.thread
import kotlin.math.max
import kotlinx.coroutines.cancel

class Player(
    private val host: HostEngine,
    private val library: Library
) {
    private companion object {
        val DECKS = listOf(Role.DECK_A, Role.DECK_B)

        fun linkValuesMixer(code: Int) = Control.id(Role.MIXER, code)

        fun linkValuesDeck(ch: Int) = Role.deck(ch)
    }

    /** Publish the deck's per-stem load progress to the host, repeating until
     *  it stops changing. */
    private fun publishLoad(deck: Role) {
        // Starting from -1 makes the first read always differ, so at least one update is sent.
        var sent = IntArray(8) { -1 }
        while (true) {
            val now = synchronized(lock) { stemLoad[deck]?.copyOf() ?: IntArray(8) }
            // The state is re-read after each send, so progress that changes while the host is
            // being updated is sent again; the loop ends only once a read matches what was sent.
            if (now.contentEquals(sent)) return
            // Each stem's progress is divided by 20 for the host; a value of 10 is sent as 0.5.
            host.setStates(now.indices.map { Control.id(deck, 72 + it) to now[it] / 20f })
            now.copyInto(sent)
        }
    }

    /** Switch every stem of the deck on, and raise any stem level that sits
     *  at zero. */
    private fun allStemsOn(deck: Role) {
        val channel = Control.channel(deck)
        val snap = host.controls()
        host.setStates(
            (0 until 8).flatMap { c ->
                val level = Control.id(Role.MIXER, Control.stemLevel(deck, c))
                // Stem switches sit 8 controls above the deck's channel, one per stem; levels are
                // only raised when exactly zero, so user-set levels are kept.
                listOf(Control.id(Role.MIXER, channel + 8 + c) to 1f) +
                    if (snap[level] == 0f) listOf(level to 1f) else emptyList()
            }
        )
    }

    /** Publish the deck's ready stem count to the host, repeating until it
     *  stops changing. */
    private fun publishStems(deck: Role) {
        val id = Control.id(deck, 66)
        // -1 never equals a stored count, so the first pass always sends.
        var sent = -1
        while (true) {
            val now = synchronized(lock) { stemsReady[deck] ?: 0 }
            if (now == sent) return
            host.setState(id, now.toFloat())
            sent = now
        }
    }

    /** Take over hosting from [t]: adopt its serial and borrowed set, load its
     *  decks' handles into this engine, then start the output from its
     *  timeline on a background thread. */
    private fun goOnFrom(t: TakeOver) {
        synchronized(lock) {
            serial = t.serial
            borrowed.addAll(t.borrowed)
            val now = systemMicros()
            for ((deck, d) in t.decks) {
                NativeEngine.load(engine, index(deck), d.handle)
                // A previous handle on the deck is released once it is replaced, so each deck
                // keeps exactly one live handle.
                onDeck.put(deck, d.trackId to d.handle)?.let { NativeEngine.release(it.second) }
                tracks[deck] = d.track
                loadIds[deck] = d.loadId
                loadedAt[deck] = now
                stemsReady[deck] = d.stems
                stemLoad[deck] = IntArray(8)
            }
            // Zoom waves are rebuilt from the taken decks alone; decks without a zoom drop out of
            // the map.
            _zoomWaves.value = t.decks.mapNotNull { (d, td) -> td.zoom?.let { d to it } }.toMap()
            for ((d, td) in t.decks) followMap(d, td.loadId, td.trackId)
        }
        thread(name = "tessera-take-over") {
            // Wait up to 3 s for the output to report its driver latency; the
            // start lead is that latency plus 80 ms, never below 120 ms.
            val deadline = System.nanoTime() + 3_000_000_000L
            var rateBits = outputs.timing.driver
            while (rateBits == null && System.nanoTime() < deadline && !released) {
                Thread.sleep(10)
                rateBits = outputs.timing.driver
            }
            // With no driver latency reported the lead falls back to 40 ms + 80 ms = 120 ms; a
            // reported 25 ms gives 105 ms, lifted to the 120 ms floor.
            val leadUs = max((rateBits ?: 40_000L) + 80_000L, 120_000L).toDouble()
            // The start runs under nativeLock and re-checks released, so it cannot reach an engine
            // that release() has already destroyed; -1 stands for "released" and is treated as a
            // failed start.
            val shift = synchronized(nativeLock) {
                if (released) -1L
                else NativeEngine.startFrom(nativeOutputs, t.engine, t.clockShiftUs, t.f0, t.t0, t.rate, leadUs)
            }
            if (shift < 0L) {
                Log.w("Tessera", "taking over hosting failed")
                t.started(false)
                return@thread
            }
            // Wait up to 3 s for the engine to report that it started.
            val wait = System.nanoTime() + 3_000_000_000L
            // The wait ends without error after 3 s even if the engine never reports started; the
            // take-over still goes live.
            while (!released && System.nanoTime() < wait) {
                val ok = synchronized(nativeLock) { !released && NativeEngine.started(nativeOutputs) }
                if (ok) break
                Thread.sleep(5)
            }
            // If the driver never reported, the lead counts no input latency, unlike the 40 ms
            // assumed for the start lead.
            val inputLatencyUs = rateBits ?: 0L
            val delayUs = synchronized(nativeLock) { if (released) 0.0 else NativeEngine.delay(nativeOutputs) }
            // lead: driver latency plus the engine's own delay.
            lead = inputLatencyUs + delayUs.toLong()
            live = true
            t.started(true)
        }
    }

    /** Ramp the output gain to [gain] over [seconds]. */
    fun fade(gain: Float, seconds: Double) {
        synchronized(nativeLock) { if (!released) NativeEngine.setGain(nativeOutputs, gain, seconds) }
    }

    /** True when no load or stem job is active and no decoder is pending;
     *  the caller holds [lock]. */
    private fun settledLocked(): Boolean =
        jobs.values.none { it.isActive } &&
            pending.isEmpty() &&
            stemJobs.values.none { it.isActive }

    /** Once everything has settled, mark the player frozen and send zeroing
     *  commands to every deck; false if released or not settled. */
    fun freeze(): Boolean = synchronized(lock) {
        // Freezing while a load, stem job or decoder is still running is refused, since those
        // could still change deck state afterwards.
        if (released || !settledLocked()) return false
        frozen = true
        for (deck in DECKS) {
            val d = index(deck)
            NativeEngine.command(engine, d, 2, 0, 0f)
            for (pad in 0 until 8) NativeEngine.command(engine, d, 5, pad, 0f)
            NativeEngine.command(engine, d, 4, 0, 0f)
            NativeEngine.command(engine, d, 15, 0, 0f)
            NativeEngine.command(engine, d, 16, 0, 0f)
        }
        true
    }

    /** Clear the frozen flag and re-apply the host's current control values. */
    fun thaw() {
        // Controls are read before taking lock, so the host call never runs while lock is held.
        val snapshot = host.controls()
        synchronized(lock) {
            frozen = false
            apply(snapshot)
        }
    }

    /** Decks holding a loaded track, with their track id and ready stem count. */
    fun handoverDecks(): List<Triple<Role, String, Int>> = synchronized(lock) {
        DECKS.mapNotNull { deck ->
            val trackId = onDeck[deck]?.first ?: return@mapNotNull null
            tracks[deck] ?: return@mapNotNull null
            Triple(deck, trackId, stemsReady[deck] ?: 0)
        }
    }

    /** [settledLocked] taken under [lock]. */
    fun settled(): Boolean = synchronized(lock) { settledLocked() }

    /** Decks holding a loaded track, described for a carry; the handle is
     *  left as 0. */
    fun carryDecks(): List<Pair<Role, TakenDeck>> = synchronized(lock) {
        val zooms = _zoomWaves.value
        DECKS.mapNotNull { deck ->
            val (trackId) = onDeck[deck] ?: return@mapNotNull null
            val track = tracks[deck] ?: return@mapNotNull null
            deck to TakenDeck(
                trackId,
                0L,
                track,
                loadIds[deck] ?: track.serial,
                stemsReady[deck] ?: 0,
                zooms[deck]
            )
        }
    }

    /** The current session serial. */
    fun carrySerial(): Int = synchronized(lock) { serial }

    /** A snapshot of the borrowed set. */
    fun carryBorrowed(): List<Int> = synchronized(lock) { borrowed.toList() }

    /** Ask the engine for a carry and wait up to a second for it: the carried
     *  bytes with the engine's timeline, or null if released or timed out. */
    fun takeCarry(): Pair<ByteArray, DoubleArray>? {
        // A 60 ms pause comes before the request, then results are polled every 5 ms for up to one
        // second.
        Thread.sleep(60)
        synchronized(nativeLock) {
            if (released) return null
            NativeEngine.wantCarry(nativeOutputs)
        }
        val deadline = System.nanoTime() + 1_000_000_000L
        while (System.nanoTime() < deadline) {
            val got = synchronized(nativeLock) {
                if (released) return null
                NativeEngine.takeCarry(nativeOutputs)?.let { bytes ->
                    val tl = DoubleArray(3)
                    // A carry is returned only together with a timeline; if the timeline is
                    // unavailable, polling continues.
                    if (NativeEngine.timeline(nativeOutputs, tl)) bytes to tl else null
                }
            }
            if (got != null) return got
            Thread.sleep(5)
        }
        return null
    }

    fun release() {
        synchronized(lock) {
            // A second call returns at once, so handles are never released twice.
            if (released) return
            released = true
            pending.values.forEach { it.cancel() }
            active.values.forEach { it.cancel() }
            scope.cancel()
            onDeck.values.forEach { NativeEngine.release(it.second) }
            onDeck.clear()
        }
        // Tell the library that no deck holds a track any more.
        Role.entries.forEach { library.onDeck(it.name, null) }
        // When the outputs are not released, the engine stays alive and is only silenced; it is
        // destroyed only after a successful release.
        if (!outputs.release()) {
            // The engine is kept: silence its mix channels and decks instead
            // of destroying it.
            for (ch in 0 until DECKS.size) NativeEngine.mix(engine, 1, ch, 0f)
            for (d in 0 until DECKS.size) NativeEngine.command(engine, d, 1, 0, 0f)
            return
        }
        synchronized(nativeLock) {
            // The tape recorder is destroyed before the engine and its handle zeroed, so it cannot
            // be destroyed again.
            if (tapeRecorder != 0L) NativeEngine.tapeRecorderDestroy(tapeRecorder)
            tapeRecorder = 0L
            NativeEngine.destroy(engine)
        }
    }

    private fun index(deck: Role) = deck.deckIndex

    private fun channelOf(deck: Role) = Control.channel(deck)
}
