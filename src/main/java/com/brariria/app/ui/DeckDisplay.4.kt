package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brariria.app.audio.Phrases
import com.brariria.app.audio.ZoomWave
import com.brariria.link.DeckTrack
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The phone deck's waveforms: a zoomed close view (shorter when [compact]) with [cues] as flags
 * and [over] drawn on top, above a whole-track strip with the [phrases] bands and cue ticks.
 * The close view shows the held window of [place], else [half] either side of the playhead, or
 * the whole track when the duration is unknown; the window shown is published to [closeWindow].
 */
@Composable
private fun PhoneWaves(
    place: PhonePlace,
    color: Color,
    half: Float,
    phrases: Phrases?,
    loop: ClosedFloatingPointRange<Float>?,
    loopIn: Float?,
    cues: List<CueMark>,
    grid: BeatGrid?,
    ready: ZoomWave?,
    compact: Boolean,
    closeWindow: WindowRef,
    over: @Composable () -> Unit,
) {
    val track = place.track
    val duration = place.duration
    // Read once, so both views and the end alert use the same playhead sample.
    val pair = place.read(); val frac = pair.first; val at = pair.second
    // End-of-track alert from the time left; stays 0 with no track on the deck.
    val resolveWhole   = if (track != null) endAlert(duration - at) else 0f
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        // The close view's window: the held one if any, else the span around the playhead.
        val span = place.close.held
            ?: if (duration > 0) WaveWindow(frac - half, frac + half) else WaveWindow.WHOLE
        // With frac 0.5 and half 0.05 the window is 0.45 to 0.55. It is not clamped here, so near
        // either end it runs past 0 or 1. It is published on every composition, so it always
        // matches what the close view draws.
        closeWindow.value = span
        val sink = Modifier.fillMaxWidth().height(if (compact) 56.dp else 66.dp).clip(RoundedCornerShape(6.dp))
        Box(sink, Alignment.TopStart) {
            // Until a zoomed wave is ready this draws from an empty array at amplitude 1.
            Waveform(ready?.mix ?: ByteArray(0), frac, color,
                mod = Modifier.fillMaxSize().then(place.close.modifier),
                grid = grid, gridSpan = span,
                peakMode = 1,
                amp = ready?.span(duration) ?: 1f,
                endAlert = resolveWhole,
                loop = loop,
                loopIn = loopIn,
                bassAmp = ready?.bass,
                phrases = phrases,
                frames = duration)
            CueFlags(cues, span, Modifier.fillMaxSize().padding(top = 22.dp), 12.dp)
            // Drawn last, so it sits above the waveform and the cue flags.
            over()
        }
        // Whole-track strip; the band grows by a gap when phrases are shown.
        Box(Modifier.fillMaxWidth().height(24.dp).then(place.whole.modifier), Alignment.Center) {
            // With phrases the band is 19dp, otherwise 16dp, inside the 24dp strip. topInset
            // pushes the wave down by the same gap.
            val bandGap = if (phrases != null) 3.dp else 0.dp
            val bandH = 16.dp + bandGap
            Box(Modifier.fillMaxWidth().height(bandH), Alignment.TopStart) {
                Waveform(track?.wave ?: ByteArray(0), frac, color, Modifier.fillMaxSize(),
                    endAlert = resolveWhole, loop = loop, loopIn = loopIn,
                    phrases = phrases, frames = duration,
                    topInset = bandGap)
                CueTicks(cues, null, Modifier.fillMaxSize())
            }
        }
    }
}
