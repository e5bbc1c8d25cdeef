package com.brariria.app.session

import com.brariria.link.Levels
import com.brariria.link.PeerState

/**
 * The auto power-off: a host with no device in sight, no guest, no
 * sound and nothing moving is due to end after [afterMs].
 */
class IdleEnd(private val afterMs: Long = AFTER_MS) {
    /** Since when the room was empty; `-1` = not empty. */
    private var since = -1L

    /** @param inSight a device is in sight.
     * @param guests a guest is in the set.
     * @param sound sound is heard from the host.
     * @param moving a handover runs or a track is loaded. */
    fun due(now: Long, inSight: Boolean, guests: Boolean, sound: Boolean, moving: Boolean): Boolean {
        // Any sign of activity resets the empty timer, so the full wait starts over next time.
        if (inSight || guests || sound || moving) {
            since = -1L
            return false
        }
        // The first empty call only starts the clock; with 300000 ms, empty since 1000 gives due
        // at 301000 or later.
        if (since < 0L) since = now
        return now - since >= afterMs
    }

    /** Derives the inputs from the host's live state. */
    fun due(now: Long, inSight: Boolean, host: HostSession): Boolean = due(
        now, inSight,
        guests = host.peers.value.any { it.state == PeerState.CONNECTED || it.state == PeerState.OFFLINE } ||
            host.controllerInSet(),
        sound = host.player?.levels()?.heard() == true,
        moving = host.handover.value != null || host.playlist.loads.value.values
            .any { it?.text != null && !it.failed },
    )

    /**
     * EVERY_MS suggests checking once a second, so due may fire up to that long after AFTER_MS.
     */
    companion object {
        const val AFTER_MS = 300_000L
        const val EVERY_MS = 1_000L
        /** Level a channel must exceed to count as heard. */
        private const val HEARD_FROM = 32

        // Only the loudest of the six channels matters; a level of exactly 32 still counts as
        // silent.
        fun Levels.heard(): Boolean = maxOf(
            a, b, c, d, mainL, mainR,
        ) > HEARD_FROM
    }
}
