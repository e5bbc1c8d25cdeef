package com.brariria.app.ui

import androidx.compose.runtime.Composable
import com.brariria.link.DeckPlayhead
import com.brariria.link.DeckTrack
import com.brariria.link.loopMs
import com.brariria.link.wrapInLoop

/**
 * Where a deck is right now: a pending seek preview ([close] first, then [whole]) wins; otherwise
 * the playhead, dead-reckoned to [frameClock], wrapped into the active loop and clamped to the
 * track's length.
 */
internal class PhonePlace(
    val track: DeckTrack?,
    val head: DeckPlayhead?,
    val duration: Int,
    val loopBeats: Float,
    val loopStart: Float,
    val close: SeekPreview,
    val whole: SeekPreview,
) {
    /**
     * Position as a fraction of [duration] plus the position in ms, refreshed each frame. With a
     * seek preview active, the fraction is the preview's target and the ms are derived from it.
     */
    @Composable
    fun read(): Pair<Float, Double> {
        // The clock only needs to keep ticking while the deck is playing.
        val now = frameClock(head?.playing == true)
        val pos = if (track == null) 0.0 else {
            head?.let {
                var p = it.positionAt(now)
                // A null result from loopMs means no active loop, and the position is left
                // unwrapped.
                val (ls, llen) = loopMs(loopBeats, loopStart, track.bpm, track.durationMs) ?: (null to null)
                if (ls != null && llen != null) p = wrapInLoop(p, ls, llen)
                // Dead reckoning can run past the end or before zero, so the position is clamped
                // to the track's length.
                p.coerceIn(0.0, track.durationMs.toDouble())
            } ?: 0.0
        }
        // a seek preview's target overrides the playhead
        val anchor = close.target ?: whole.target
        // A zero duration gives a fraction of 0 instead of a division by zero.
        val frac = anchor ?: if (duration > 0) (pos / duration).toFloat() else 0f
        // With a preview, the ms come from the target, e.g. 0.25 of 240000 gives 60000.0, so the
        // readout follows the scrub.
        return frac to (if (anchor != null) anchor.toDouble() * duration else pos)
    }
}
