package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.loopMs
import com.brariria.link.systemMicros
import com.brariria.link.wrapInLoop
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

@Composable
private fun ZoomButton(
    label: String,
    description: String,
    enabled: Boolean,
    width: Int = 40,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.help(description)
            .size(width.dp, 26.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.surface2)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (enabled) Palette.text else Palette.text3.copy(alpha = 0.5f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Half-widths of the waveform zoom levels, in ms; the first one is the default for [zoomWindow]. */
val ZOOM_HALF_MS = doubleArrayOf()

/** Position, as a 0..1 fraction of the track, reached by jumping [beats] beats from the
 *  current playhead (wrapped into the active loop, if any).
 *  Returns `null` when there is no usable beat grid, duration or playhead for the loaded track. */
fun beatJump(
    view: DeckView,
    values: Map<Int, Float>,
    deck: Role,
    beats: Float,
): Float? {
    val track = view.track
    val bpm = track.bpm ?: return null
    val playhead = view.playhead ?: return null
    if (playhead.serial != track.serial) return null  // never jump one song off another's beat grid
    // Both are divisors below, so zero must not reach them.
    if (bpm <= 0 || track.durationMs <= 0) return null
    // A missing control value counts as 0.
    val quant = (values[Control.id(deck, 88)] ?: 0f).toDouble()
    val stShift = values[Control.id(deck, 89)] ?: 0f
    val loop = loopMs(quant, stShift, bpm, track.durationMs)
    val pos = playhead.positionAt(systemMicros().toLong())
    // Jump from the wrapped position; the target itself is not wrapped back into the loop.
    val cur = if (loop != null) wrapInLoop(pos, loop.first, loop.second) else pos
    // Example: 4 beats at 120 bpm is 2000 ms.
    val target = cur + beats * 60_000.0 / bpm
    return (target / track.durationMs).coerceIn(0.0, 1.0).toFloat()
}

fun boothJog(width: Dp): Dp =
    if (width >= 330.dp) BOOTH_DECK_JOG else 72.dp

/** Rate at which the deck's waveform scrolls, from its tempo change; never below 0.05. */
fun waveRate(
    deck: Role,
    values: Map<Int, Float>,
): Double = max(0.05, 1.0 + Control.tempoChange(deck, values))

/** Visible part of the waveform, as 0..1 fractions, centred on [posMs] with [halfMs] on each side.
 *  Tracks no longer than the window are shown whole. */
fun zoomWindow(posMs: Double, durationMs: Int, halfMs: Double = ZOOM_HALF_MS[0]): WaveWindow {
    val span = 2 * halfMs
    // Also required because coerceIn below throws when durationMs - span is negative.
    if (durationMs <= span) return WaveWindow.WHOLE
    // keep the window inside the track; an unknown position starts at the beginning
    val start = (if (posMs.isNaN()) 0.0 else posMs - halfMs).coerceIn(0.0, durationMs - span)
    return WaveWindow(
        (start / durationMs).toFloat(),
        ((start + span) / durationMs).toFloat(),
    )
}

/** Pulse strength, 0..1, for the last minute of a track: 0 outside it, then pulsing
 *  ever faster and stronger as [leftMs] runs out. */
fun endAlert(leftMs: Double): Float {
    // NaN, a full minute or more left, or no time left all give no pulse.
    if (leftMs.isNaN() || leftMs >= 60_000.0 || leftMs <= 0) return 0f
    val minute = (60_000.0 - leftMs) / 1_000.0
    val bold = minute / 60.0
    // Phase in cycles, so the pulse rate is 0.5 + minute / 40 Hz: 0.5 Hz as the last minute
    // starts, rising to 2 Hz at the end.
    val swell = 0.5 * minute + 1.5 * minute * minute / 120.0
    val strobe = 0.5 - 0.5 * cos(2.0 * PI * swell)
    // Peak height grows from 0.2 to 1.0 across the minute; with 30 s left, bold is 0.5 and the
    // peak is 0.6.
    return ((0.2 + 0.8 * bold) * strobe).toFloat()
}
