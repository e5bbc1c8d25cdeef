package com.brariria.app.session

import android.content.Context
import android.util.Log

import com.brariria.app.audio.NativeEngine
import com.brariria.app.audio.TakeOver
import com.brariria.app.audio.TakenDeck
import com.brariria.app.library.Library
import com.brariria.link.Invite

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Moves between sessions: following a host when it moves to a new invite, and
 * taking over hosting when a host hands its set to us.
 *
 * A take-over is confirmed only once the new host session reports it is up
 * ([arrived]). Until then the old join session keeps running; once it is
 * confirmed, the new host fades in, the old audio fades out, and the old
 * session is stopped and released shortly after.
 */
internal class Moves(
    private val app: Context,
    private val library: Library,
    internal val apps: MoveSessions,
    internal val post: (() -> Unit) -> Unit,
) {
    /**
     * A failure in one move's coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The join session handing over hosting, and the host session being started
     *  for it. */
    private var hosting: Pair<JoinSession, HostSession>? = null

    /** The join session we are leaving, and the one following the host's move. */
    internal var joining: Pair<JoinSession, JoinSession>? = null

    /** Old sessions kept running until the move is done with them. */
    internal val keptAlive = mutableSetOf<Any>()

    /** Follows this host when it moves: we join the invite it moved to. */
    fun wire(h: HostSession) {
        h.onMoved = { invite -> post { hostMoved(h, invite) } }
    }

    /** Set up a join session for following moves and taking over hosting. */
    fun wire(j: JoinSession) {
        j.onMove = { invite -> post { joinMoved(j, invite) } }
        j.onCarry = { carried -> post { carryLeft(j, carried) } }
        // Calls off only the take-over this join started.
        j.onCalledOff = { post { if (hosting?.first === j) abandonHosting("Called off") } }
    }

    /** Tear down anything mid-move. */
    fun leave() {
        // Stopping the pending host before reporting failure keeps the old join from hearing of a
        // host that is still starting.
        hosting?.let { (j, h) ->
            h.stop()
            j.hostingFailed("Left the set")
        }
        hosting = null
        // Only the follower is stopped here; the session being left is still the current join.
        joining?.let { (_, j) -> j.stop(keepAudio = true) }
        joining = null

        // Every session held for a move is stopped; none are left running after leaving.
        for (old in keptAlive) {
            when (old) {
                is HostSession -> old.stop()
                is JoinSession -> old.stop()
            }
        }
        keptAlive.clear()
    }

    // ----------------------------------------------------- taking over as host

    private fun carryLeft(old: JoinSession, carried: Takeover) {
        // The old session must still be the current join, with no host running and no take-over in
        // progress; otherwise every prepared deck is released so no engine handle is left open.
        if (apps.join !== old || apps.host != null || hosting != null) {
            // Not in a position to take over: release the prepared decks and fail.
            carried.decks.forEach { it.release() }
            old.hostingFailed("")
            return
        }

        val carry = carried.carry
        // Pair each carried deck with its prepared deck; carried decks without one
        // are dropped.
        val decks = carry.decks.mapNotNull { deck ->
            carried.decks.firstOrNull { it.want.deck == deck.deck }?.let { prepared ->
                deck.deck to TakenDeck(
                    trackId = deck.trackId,
                    handle = prepared.handle,
                    track = deck.track(),
                    loadId = deck.loadId,
                    stems = deck.stems,
                    zoom = deck.zoomWave(),
                )
            }
        }.toMap()

        // Release prepared decks that nothing was paired with.
        carried.decks.filter { prepared -> decks.values.none { it.handle == prepared.handle } }
            .forEach { it.release() }

        // The set id and private key of the old host pass to us.
        var made: HostSession? = null
        // `made` is assigned only after the constructor returns, so an arrival callback fired
        // during construction sees null and is dropped; the deadline below then abandons the
        // attempt.
        val h = try {
            HostSession(
                app, library,
                Arrival(
                    setId = b64d(carried.prepare.setId),
                    privateKey = b64d(carried.prepare.privateKey),
                    controls = carry.controls,
                    decks = decks.mapValues { it.value.track },
                    tokens = carry.tokens.values.map { b64d(it) },
                    autoOn = carry.autoOn,
                    autoSet = carry.autoSet,
                    autoUsed = carry.autoUsed,
                ) { started ->
                    TakeOver(
                        setup = old.outputs.setup(),
                        decks = decks,
                        serial = carry.serial,
                        borrowed = carry.borrowed,
                        engine = carried.engine,
                        clockShiftUs = carried.clockShiftUs.toDouble(),
                        f0 = carry.f0,
                        t0 = (carry.t0 + carried.clockShiftUs).toDouble(),
                        rate = carry.rate,
                        started = started,
                    )
                },
            ) { ok -> post { made?.let { arrived(old, it, ok) } } }
        } catch (e: Exception) {
            // The host session never took the decks: release their engines here.
            Log.w("Tessera", "taking over hosting failed", e)
            // Only paired decks reach here; unpaired ones were already released above, so each
            // handle is released exactly once.
            decks.values.forEach { NativeEngine.release(it.handle) }
            old.hostingFailed("Couldn't start hosting")
            return
        }
        made = h
        wire(h)
        hosting = old to h

        // Give up if hosting hasn't come up in time.
        scope.launch {
            delay(TAKE_OVER_DEADLINE_MS)
            // Only abandons if this same attempt is still pending; a confirmed or replaced
            // take-over leaves `hosting` unequal to this pair.
            post { if (hosting?.second === h) abandonHosting("Taking over took too long") }
        }
    }

    /** Our new host session did not come up. */
    private fun abandonHosting(why: String) {
        val (old, h) = hosting ?: return
        hosting = null
        h.stop()
        old.hostingFailed(why)
    }

    /** The new host session is up — or it is not. We only move then. */
    private fun arrived(old: JoinSession, h: HostSession, ok: Boolean) {
        // Each attempt is tied to its own HostSession, so a late callback from an attempt already
        // abandoned (timed out or called off) finds a different or null pair and is ignored.
        if (hosting?.second !== h) return // we gave up on it
        if (!ok || apps.join !== old) {
            abandonHosting("Couldn't start hosting")
            return
        }
        scope.launch {
            // Our LAN address, or null if it takes longer than LAN_WAIT_MS.
            val lan = withTimeoutOrNull(LAN_WAIT_MS) { LanAddressWaiter(h).run() }

            // The LAN lookup runs off the posting thread, so state is checked again on it; the old
            // join may have been replaced or the attempt abandoned meanwhile.
            val confirmed = CompletableDeferred<Boolean>()
            post {
                if (hosting?.second !== h || apps.join !== old) confirmed.complete(false)
                else {
                    // Cleared before handing over so the deadline and a late call-off no longer
                    // treat this as pending.
                    hosting = null
                    old.hosting(lan)
                    h.fadeIn(FADE_SECONDS)
                    old.audio.fade(0f, FADE_SECONDS)

                    apps.hosting(h)
                    // From here `leave()` can still stop the old session if the set is left during
                    // the fade.
                    keptAlive.add(old)
                    confirmed.complete(true)
                }
            }
            if (!confirmed.await()) return@launch

            // Timeline after confirming: stop the old session at 400 ms, release its audio at 2400
            // ms, after the 2000 ms fade started at confirmation has long finished.
            delay(LEAVE_AFTER_MS)
            post {
                if (old in keptAlive) old.stop(keepAudio = true)
            }
            delay(FADE_MS)
            post {
                // If `leave()` already cleared the set, it stopped the old session and nothing
                // more is done here.
                if (!keptAlive.remove(old)) return@post
                // Release the old audio and start awareness on the new host.
                old.audio.release()
                // Skipped if the new host has since been replaced.
                if (apps.host === h) h.startAware()
            }
        }
    }

    // ------------------------------------------------------------- following

    private fun hostMoved(h: HostSession, invite: Invite) {
        // Ignores moves from a host that is no longer the current one.
        if (apps.host !== h) return

        // The new join reuses the old host's output setup, so playback continues on the same
        // outputs; the old host stays in `keptAlive` until the watch is done.
        val audio = GuestAudio(app, h.player?.outputs?.setup(), muted = true)

        val j = JoinSession(
            app, invite,
            apps.role(), library, audio,
        )
        wire(j)
        apps.joined(j)
        keptAlive.add(h)

        scope.launch { HostMovedFade(audio, h, this@Moves).run() }
    }

    private fun joinMoved(old: JoinSession, invite: Invite) {
        if (apps.join !== old) return
        // A repeated move notice while a follow is already in progress is ignored.
        if (joining?.first === old) return // already moving

        // The follower shares the old session's audio, so it is not released when the old join
        // ends.
        val j = JoinSession(
            app, invite,
            apps.role(), library, old.audio,
        )
        wire(j)
        joining = old to j

        scope.launch { FollowJoinCheck(j, old, this@Moves).run() }
    }

    private companion object {
        /** How long a fade lasts, in seconds. */
        const val FADE_SECONDS = 2.0

        /** How long a fade lasts, in milliseconds. */
        const val FADE_MS = 2000L

        /** How long to wait for our LAN address before settling for `null`. */
        const val LAN_WAIT_MS = 1000L

        /** How long the new host session may take to come up before we give up. */
        const val TAKE_OVER_DEADLINE_MS = 10_000L

        /** Delay after confirming a take-over before the old session is stopped. */
        const val LEAVE_AFTER_MS = 400L

        const val AUDIO_AHEAD_US = 100_000L

        const val AUDIO_WAIT_NS = 8_000_000_000L

        const val FOLLOW_WAIT_NS = 30_000_000_000L
    }
}
