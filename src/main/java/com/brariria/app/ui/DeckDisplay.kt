package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role
import com.brariria.link.systemMicros
import kotlin.math.max
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.brariria.app.audio.ZoomWave
import com.brariria.link.DeckView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color
import com.brariria.app.audio.Phrases
import com.brariria.link.DeckTrack
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.brariria.link.loopMs
import com.brariria.link.wrapInLoop
import kotlin.math.PI
import kotlin.math.cos
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import com.brariria.link.DeckPlayhead
import kotlin.math.abs
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import java.util.Locale
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import kotlin.ranges.coerceIn
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import com.brariria.link.loopBpm
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

// — Constants —
private const val SEEK_LANDED_MS = 500.0
const val END_ALERT_MS = 60_000.0


// Frame clock for a whole display, in micros: while `running`, a coroutine off `withFrameNanos`
// refreshes it once per display frame (so the playhead advances smoothly instead of per event).
// The returned time never lies before the moment `running` last changed.
@Composable
fun frameClock(running: Boolean): Long {
    val now by produceState(initialValue = systemMicros(), running) {
        value = systemMicros()
        // When not running, the value is set once and then holds still.
        while (running) withFrameNanos { value = systemMicros() }
    }
    // produceState keeps its last value across key changes until the new producer runs, so this
    // marks when `running` changed and the max below hides that stale reading.
    val since = remember(running) { systemMicros() }
    return max(now, since)
}

// m:ss, clamped at zero.
fun formatTime(ms: Double): String {
    // Truncates toward zero, so 125_999 ms gives 125 s and "2:05"; negative input shows "0:00".
    val s = (ms / 1000).toInt().coerceAtLeast(0)
    return String.format("%d:%02d", s / 60, s % 60)
}

// ───────────────────────────── output tags ─────────────────────────────

/** Where a deck is heard: MAIN as reported by [Control.heardOnMain], CUE when the deck's mixer
 * channel is up and its cue switch is on. */
fun deckOutputs(deck: Role, values: Map<Int, Float>): Pair<Boolean, Boolean> {
    val ch = Control.channel(deck)
    // A missing mixer value counts as 0, so the channel counts as down.
    val up = (values[Control.id(Role.MIXER, ch + 0)] ?: 0f) > 0f
    // Cue only counts while the channel is up, whatever the switch reads.
    val cue = up && (values[Control.id(Role.MIXER, ch + 5)] ?: 0f) >= 0.5f
    return Control.heardOnMain(deck, values) to cue
}

@Composable
private fun OutputTags(deck: Role, values: Map<Int, Float>) {
    val (main, cue) = deckOutputs(deck, values)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf(
            Triple("MAIN", main, Palette.mixer),
            Triple("CUE", cue, Palette.cue),
        ).forEach { (label, on, color) ->
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (on) color else Palette.surface2)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = if (on) Palette.onAccent else Palette.text3,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun BoothRoutes(deck: Role, values: Map<Int, Float>, input: Input?) {
    // Tags are top-aligned with a 4dp gap, so tags of different heights line up along their tops.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        OutputTags(deck, values)
        // The FX tag needs an input, so it is drawn only when one is given; output tags always
        // show.
        if (input != null) FxDeckTag(deck, values, input)
    }
}

/**
 * Header card for a deck, drawn in the deck's role colour. [loading], [input], [zoomWave]
 * and [lead] are optional and default to null.
 */
@Composable
fun DeckHeader(
    deck: Role,
    view: DeckView?,
    values: Map<Int, Float>,
    loading: String? = null,
    input: Input? = null,
    zoomWave: ZoomWave? = null,
    lead: (@Composable (Dp) -> Unit)? = null
) {
    val color = Palette.role(deck)
    Card {
DeckHeaderContent(view, lead, loading, color, values, deck, input, zoomWave)
    }
}

/** Zoom half-widths (ms); the second, split in eight, stands in for a beat
 *  while the track has no usable tempo. */
private val PHONE_ZOOM_HALF_MS = doubleArrayOf(2_000.0, 5_000.0, 8_000.0, 15_000.0, 30_000.0)

/**
 * A deck's phone header: the waveform sheet, a small gap, then a full-width
 * row laid out by the space it gets.
 */
@Composable
fun PhoneDeckHeader(
    deck: Role,
    view: DeckView?,
    values: Map<Int, Float>,
    note: String?,
    input: Input,
    /** This deck's high-res mix; drawn only once it matches the loaded track. */
    zoomWave: ZoomWave?,
    compact: Boolean = false,
    /** The reference deck, if any. */
    ref: Role? = null,
    refPlaying: Boolean = false,
    /** Looks up a deck's live view. */
    refView: ((Role) -> DeckView?)? = { null },
) {
    val track = view?.track?.takeIf { it.loaded }
    val accent = Palette.role(deck)
    val playhead = view?.playhead
    // A duration of 0 means no track; the divisions below check for it first.
    val dur = track?.durationMs ?: 0
    // A serial of -1 stands for no loaded track.
    val activeSerial = track?.serial ?: -1

    // The seek lambda is kept per input and deck, and is null while no track is loaded.
    val seek = remember(input, deck) {
        { at: Float, fine: Boolean ->
            input.seek(deck, at, fine)
        }
    }.takeIf { track != null }
    /*
     * [closeWindow] is the window the settling seek preview reads its
     * position from; it is renewed per deck.
     */
    val closeWindow = remember(deck) { WindowRef() }
    // The lambda reads the window's value when it is called, so later updates to the same window
    // are seen.
    val closeAt = remember(closeWindow) {
        { closeWindow.value }
    }
    val displaySeek = seekPreview(
        activeSerial,
        playhead,
        dur,
        seek,
        true,
        closeAt,
    )
    // The unsmoothed preview, without the close window.
    val rawSeek = seekPreview(activeSerial, playhead, dur, seek)
    val loopBeats = values[Control.id(deck, 88)] ?: 0f
    val loopStartMs = values[Control.id(deck, 89)] ?: 0f
    // Keeps frames coming while a seek preview settles during playback.
    frameClock(displaySeek.target != null && playhead?.playing == true)
    val place =
        PhonePlace(
            track,
            playhead,
            dur,
            loopBeats,
            loopStartMs,
            displaySeek,
            rawSeek,
        )
    val phrases = track?.let { LocalPhrases.current.of(deck, it) }
    val loop = if (track != null) {
        loopSpan(loopBeats, loopStartMs, track.bpm, track.durationMs)
    } else {
        null
    }
    // Loop-in as a fraction of the track; negative means none.
    val startRaw = values[Control.id(deck, 123)] ?: -1f
    // This also requires a positive duration, since the value is divided by it.
    val liveStart = startRaw.takeIf { it >= 0f && dur > 0 }
    val liveStartFrac = liveStart?.let { it / dur }
    val cues = remember(values, deck, dur) { cueMarks(deck, values, dur) }
    val beatsPerBar = Control.beatsPerBar(deck, values)
    // The grid is rebuilt only when tempo, first beat, duration or bar length change, and is null
    // without a tempo or a duration.
    val grid = remember(track?.bpm, track?.firstBeatMs, dur, beatsPerBar) {
        track
            ?.let { loaded ->
                loaded.bpm
                    ?.takeIf { dur > 0 }
                    ?.let {
                        BeatGrid(
                            it,
                            loaded.firstBeatMs,
                            dur,
                            beatsPerBar,
                        )
                    }
            }
    }
    // The high-res mix is used only when its serial matches the loaded track, it has samples and
    // the duration is positive; otherwise it stays null.
    val zoomReady = zoomWave?.takeIf {
        track != null && it.serial == track.serial && it.mix.isNotEmpty() && dur > 0
    }
    // A track with a positive tempo gives one beat as 60000/bpm, so 120 bpm gives 500 ms;
    // otherwise a beat is 5000/8 = 625 ms. At rate 1 on a 240000 ms track, half is 8 × 500 /
    // 240000 ≈ 0.0167, and a zero duration falls back to 0.5.
    val beatMs = track?.bpm?.takeIf { it > 0f }?.let { 60_000.0 / it } ?: (PHONE_ZOOM_HALF_MS[1] / 8)
    // Half the zoomed span as a fraction of the track: eight beats at the playing rate.
    val half = if (dur > 0) (8 * beatMs * waveRate(deck, values) / dur).toFloat() else 0.5f
    PhoneWaves(
        place,
        accent,
        half,
        phrases,
        loop,
        liveStartFrac,
        cues,
        grid,
        zoomReady,
        compact,
        closeWindow,
    ) {
        PhoneTime(place)
        if (track != null && note != null) {
            Text(note, color = Palette.text3, fontSize = 12.sp, maxLines = 1)
        }
    }
    Gap(6)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        PhoneDeckRow(
            playhead,
            deck,
            values,
            track,
            accent,
            view,
            ref,
            refPlaying,
            refView,
            phrases,
            input,
            loopBeats,
        )
    }
}

/**
 * The track's remaining time, in the clip colour for the last 30 seconds.
 */
@Composable
private fun PhoneTime(
    place: PhonePlace,
) {
    val loaded = place.track != null
    val shown =
        if (loaded) {
            place.read().second
        } else {
            0.0
        }
    // Remaining time is the duration less the shown position in milliseconds.
    val remaining = place.duration - shown
    Text(
        text =
            if (loaded) {
                "-${formatTime(remaining)}"
            } else {
                "-:--"
            },
        color =
            when {
                !loaded -> Palette.text3
                remaining < 30_000.0 -> Palette.clip
                else -> Palette.text
            },
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        softWrap = false,
    )
}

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
    val alert   = if (track != null) endAlert(duration - at) else 0f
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
                modifier = Modifier.fillMaxSize().then(place.close.modifier),
                grid = grid, window = span,
                gridEvery = 1,
                peaksSpan = ready?.span(duration) ?: 1f,
                alert = alert,
                loop = loop,
                loopIn = loopIn,
                bass = ready?.bass,
                phrases = phrases,
                durationMs = duration)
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
                    alert = alert, loop = loop, loopIn = loopIn,
                    phrases = phrases, durationMs = duration,
                    bandGap = bandGap)
                CueTicks(cues, null, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun LoopButtons(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    compact: Boolean,
    phone: Boolean = false,
) {
    val accent = Palette.role(deck)
    // Control 88 doubles as the loop size, so any positive value means a loop is active and a
    // missing value means none.
    val looping = (values[Control.id(deck, 88)] ?: 0f) > 0f
    // A missing value defaults to -1 so it counts as not pending, while a stored 0 does count as
    // pending.
    val pending = (values[Control.id(deck, 123)] ?: -1f) >= 0f
    // Only an exact 1 counts as a stored loop.
    val stored = (values[Control.id(deck, 125)] ?: 0f) == 1f
    if (phone) {
        val size = values[Control.id(deck, 88)] ?: 0f

        val gap = if (compact) 4.dp else 5.dp
        // IN stays lit while a loop is pending, not only while looping.
        LoopButton(accent, phone, input, deck, activate = 120, label = "IN", width = if (compact) 38 else 42,
            armed = looping || pending)
        Box(Modifier.size(gap))
        LoopButton(accent, phone, input, deck, activate = 121, label = "OUT", width = if (compact) 44 else 48,
            armed = looping)
        Box(Modifier.size(gap))
        // The loop glyph + the size when looping
        LoopButton(accent, phone, input, deck, activate = 122, label = if (looping) "EXIT" else "RELOOP", width = if (compact) 54 else 58,
            armed = looping, off = if (!looping && !stored) Palette.text3 else accent) { fg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                LoopGlyph(fg, Modifier.size(18.dp))
                // The size label shows only while looping and only when control 124 is anything
                // but exactly 1.
                if (looping && (values[Control.id(deck, 124)] ?: 0f) != 1f) {
                    Box(Modifier.size(3.dp))
                    Text(Control.loopLabel(size), color = fg, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        softWrap = false, maxLines = 1)
                }
            }
        }
        // Returning here keeps the phone layout from also drawing the regular button row.
        return
    }
    LoopButton(accent, phone, input, deck, activate = 120, label = "IN", width = if (compact) 36 else 40,
        armed = looping || pending)
    Box(Modifier.size(4.dp))
    LoopButton(accent, phone, input, deck, activate = 121, label = "OUT", width = if (compact) 36 else 40,
        armed = looping)
    Box(Modifier.size(4.dp))
    LoopButton(accent, phone, input, deck, activate = 122, label = if (looping) "EXIT" else "RELOOP", width = if (compact) 50 else 54,
        armed = looping, off = if (!looping && !stored) Palette.text3 else accent)
}

@Composable
private fun LoopGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        val arcSize = Size(w * 0.78f, h * 0.78f)
        val topLeft = Offset(w * 0.14f, h * 0.20f)
        // most of a circle; the opening on the right receives the arrow
        drawArc(
            color, startAngle = -50f, sweepAngle = 280f, useCenter = false,
            topLeft = topLeft, size = arcSize, style = stroke,
        )
        val mid = h / 2f
        val head = 4.dp.toPx()
        // The two strokes meet at (0.86w, mid), 4dp above and below, to form the arrowhead.
        drawLine(color, Offset(w * 0.68f, mid - head), Offset(w * 0.86f, mid), 2.2.dp.toPx(), StrokeCap.Round)
        drawLine(color, Offset(w * 0.68f, mid + head), Offset(w * 0.86f, mid), 2.2.dp.toPx(), StrokeCap.Round)
    }
}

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
val ZOOM_HALF_MS = doubleArrayOf(15_000.0, 8_000.0, 3_000.0)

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
    val loopBeats = (values[Control.id(deck, 88)] ?: 0f).toDouble()
    val loopStartMs = values[Control.id(deck, 89)] ?: 0f
    val loop = loopMs(loopBeats, loopStartMs, bpm, track.durationMs)
    val pos = playhead.positionAt(systemMicros())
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
    if (leftMs.isNaN() || leftMs >= END_ALERT_MS || leftMs <= 0) return 0f
    val secondsIn = (END_ALERT_MS - leftMs) / 1_000.0
    val bold = secondsIn / 60.0
    // Phase in cycles, so the pulse rate is 0.5 + secondsIn / 40 Hz: 0.5 Hz as the last minute
    // starts, rising to 2 Hz at the end.
    val swell = 0.5 * secondsIn + 1.5 * secondsIn * secondsIn / 120.0
    val strobe = 0.5 - 0.5 * cos(2.0 * PI * swell)
    // Peak height grows from 0.2 to 1.0 across the minute; with 30 s left, bold is 0.5 and the
    // peak is 0.6.
    return ((0.2 + 0.8 * bold) * strobe).toFloat()
}

/** How long after the last release a preview is kept while no drag is running. */
private const val PREVIEW_HOLD_MS = 1_000L

/** Seek gestures and the seek preview for the cue-row timeline.
 *
 * A tap seeks at once; a drag follows the finger and seeks when it ends. The preview fraction is
 * kept until the player reports, after the release, a position near it, or until
 * [PREVIEW_HOLD_MS] after the release if no drag is running then.
 *
 * @param serial Resets the gesture state when it changes.
 * @param window The slice of the track the waveform on screen shows, used to map finger positions
 *   to track fractions.
 * @param grab When set, taps are ignored and a drag moves relative to the live position instead of
 *   jumping to the finger.
 *
 * With no [seek] there's nothing to drag and the preview is empty.
 */
@Composable
fun seekPreview(
    serial: Int,
    head: DeckPlayhead?,
    durationMs: Int,
    seek: ((fraction: Float, quantised: Boolean) -> Unit)?,
    grab: Boolean = false,
    window: () -> WaveWindow = { WaveWindow.WHOLE },
): SeekPreview {
    var target by remember(serial) { mutableStateOf<Float?>(null) }
    var dragging by remember(serial) { mutableStateOf(false) }
    // The window on screen when the drag started, used to map the finger while the drag lasts.
    var held by remember(serial) { mutableStateOf<WaveWindow?>(null) }
    // Read at gesture time rather than baked into the recomposition that installed the modifier.
    val shown = rememberUpdatedState(window)
    // Stamped with systemMicros, the clock the playhead's at is compared against.
    var releasedAt by remember(serial) { mutableLongStateOf(0L) }
    val send = rememberUpdatedState(seek)

    // With [grab], the drag's offset from the live position, as a track fraction.
    var grabbed by remember(serial) { mutableStateOf<Float?>(null) }
    val playhead = rememberUpdatedState(head)

    // Without seek no effects or gestures are installed.
    if (seek == null) return SeekPreview(null, Modifier)

    // Drop the preview once the player reports, after the release, a position near it.
    LaunchedEffect(head, target, dragging) {
        val phase = target ?: return@LaunchedEffect
        if (dragging) return@LaunchedEffect
        val player = head ?: return@LaunchedEffect
        // Only reports stamped after the release count, so a position from before the seek can't
        // clear the preview at once.
        if (player.at <= releasedAt) return@LaunchedEffect
        if (durationMs <= 0) return@LaunchedEffect
        // A fiftieth of the shown window's length in ms, kept between 50 and 500 ms.
        val epsilon = (shown.value().span * durationMs / 50.0).coerceIn(50.0, 500.0)
        // E.g. a window span of 0.5 over a 200,000 ms track gives 2,000 ms, capped to 500 ms; a
        // span of 0.01 over 240,000 ms gives 48, raised to 50.
        if (abs(player.positionMs - phase.toDouble() * durationMs) < epsilon) target = null
    }

    // Drop the preview a while after the release in case no matching report comes.
    LaunchedEffect(releasedAt) {
        // Zero means no release since the serial last changed.
        if (releasedAt == 0L) return@LaunchedEffect
        delay(PREVIEW_HOLD_MS)
        // Each release restarts this wait; a drag begun within it keeps its preview.
        if (!dragging) target = null
    }

    // With grab no tap detector is installed, so taps are ignored.
    val modifier = if (!grab) {
        Modifier.pointerInput(serial) {
            // Taps map through the window that was on screen at finger-down.
            var pressed = WaveWindow.WHOLE
            detectTapGestures(
                onPress = {
                    pressed = shown.value()
                    awaitRelease()
                },
                onTap = { at ->
                    val fraction = pressed.at(at.x / size.width).coerceIn(0f, 1f)
                    target = fraction
                    releasedAt = systemMicros()
                    send.value?.invoke(fraction, true)
                },
            )
        }
    } else {
        Modifier
    }.pointerInput(serial) {
        // A lift and a cancel end the drag the same way: a grab becomes a target from the live
        // position, and the target is sent.
        fun finish() {
            dragging = false
            held = null
            releasedAt = systemMicros()
            // The grab offset is added to the live position at lift, so playback during the drag
            // counts; it has to be read before grabbed is cleared.
            grabbed?.let { from ->
                target = (seekPreviewLive(durationMs, playhead) + from).coerceIn(0f, 1f)
            }
            grabbed = null
            target?.let { at -> send.value?.invoke(at, true) }
        }
        detectHorizontalDragGestures(
            onDragStart = { from ->
                dragging = true
                val shownWindow = shown.value()
                if (grab) {
                    // Starts at zero so the preview opens at the live position.
                    grabbed = 0f
                } else {
                    held = shownWindow
                    target = shownWindow.at(from.x / size.width)
                }
            },
            onDragEnd = { finish() },
            onDragCancel = { finish() },
        ) { change, drag ->
            change.consume()
            if (grab) {
                // Moving the finger right lowers the offset: e.g. 50 px on a 1,000 px view with
                // span 0.2 gives −0.01.
                grabbed = (grabbed ?: 0f) - drag / size.width * shown.value().span
            } else {
                // Maps with the held window, or with the one on screen now if none is held.
                val window = held ?: shown.value()
                target = window.at(change.position.x / size.width)
            }
        }
    }

    // Local copy so the null check holds for the delegated state.
    val lift = grabbed
    val shownFraction = if (lift != null) {
        (seekPreviewLive(durationMs, playhead) + lift).coerceIn(0f, 1f)
    } else {
        target
    }
    return SeekPreview(shownFraction, modifier, held)
}

// A loop of `beats` starting at `startMs`, as fractions of the duration. The length comes from
// loopMs. Null without a duration.
fun loopSpan(beats: Float, startMs: Float, bpm: Float?, durationMs: Int): ClosedFloatingPointRange<Float>? {
    if (durationMs <= 0) return null
    val (start, len) = loopMs(beats, startMs, bpm, durationMs) ?: return null
    // Doubles keep the fractions precise for long tracks in milliseconds.
    return (start / durationMs).toFloat()..((start + len) / durationMs).toFloat()
}
// Grid beats around `atMs`: (x fraction within the window, bar line, every-4-bars line).
fun nearBeats(
    grid: BeatGrid,
    atMs: Double,
    window: WaveWindow,
    each: Int = 4,
): List<Triple<Float, Boolean, Boolean>> {
    val beatMs = 60_000.0 / grid.bpm
    // The negated compare also rejects a NaN span.
    if (!beatMs.isFinite() || beatMs <= 0 || grid.durationMs <= 0f || !(window.span > 0f)) return emptyList()
    // The beat at or before `atMs`; the range then covers 2 × `each` beats, 8 by default.
    val near = floor((atMs - grid.firstBeatMs) / beatMs).toLong()
    return (near - each + 1..near + each).mapNotNull { n ->
        val ms = grid.firstBeatMs + n * beatMs
        if (ms < 0 || ms > grid.durationMs) null
        else Triple(
            ((ms / grid.durationMs).toFloat() - window.start) / window.span,
            Math.floorMod(n, grid.beatsPerBar.toLong()) == 0L,
            Math.floorMod(n, 4L * grid.beatsPerBar) == 0L,
        )
    }
}

// Grid line opacity: phrase lines strongest, then bar lines, then plain beats.
fun gridAlpha(bar: Boolean, phrase: Boolean) = if (phrase) 0.55f else if (bar) 0.35f else 0.2f

// Beat lines across `width` px for the shown window: (x, bar line, every-4-bars line). The step grows
// (first to a whole bar, then doubling) until lines are at least `minGap` apart.
fun gridLines(
    grid: BeatGrid,
    width: Float,
    minGap: Float,
    window: WaveWindow = WaveWindow.WHOLE,
    every: Int = 1,
): List<Triple<Float, Boolean, Boolean>> {
    val beatMs = 60_000f / grid.bpm
    val fromMs = window.start * grid.durationMs
    val toMs = window.end * grid.durationMs
    val shownMs = toMs - fromMs
    if (!beatMs.isFinite() || beatMs <= 0f || grid.durationMs <= 0f || width <= 0f || !(shownMs > 0f)) return emptyList()
    val beatPx = beatMs / shownMs * width
    var step = every
    while (beatPx * step < minGap) {
        // Only the first growth jumps to a whole bar; with `every` above 1 the step only doubles.
        step *= if (step == 1) grid.beatsPerBar else 2
        // Caps the loop when a beat is a tiny fraction of a pixel.
        if (step > 65536) return emptyList()
    }
    // Starting on a multiple of `step` keeps the same beat numbers drawn while the window pans, so
    // bar and phrase flags do not flicker.
    val first = ceil((max(0f, fromMs) - grid.firstBeatMs) / beatMs / step).toLong() * step
    val lines = ArrayList<Triple<Float, Boolean, Boolean>>()
    var n = first
    while (true) {
        val ms = grid.firstBeatMs + n * beatMs
        if (ms > min(toMs, grid.durationMs)) return lines
        // Beats before the track start or the window start are stepped over, not drawn.
        if (ms >= 0f && ms >= fromMs) {
            lines += Triple(
                (ms - fromMs) / shownMs * width,
                Math.floorMod(n, grid.beatsPerBar.toLong()) == 0L,
                Math.floorMod(n, 4L * grid.beatsPerBar) == 0L,
            )
        }
        n += step
    }
}

@Composable
fun Waveform(
    peaks: ByteArray,
    played: Float,
    color: Color,
    modifier: Modifier,
    grid: BeatGrid? = null,
    window: WaveWindow = WaveWindow.WHOLE,
    gridEvery: Int = 1,
    peaksSpan: Float = 1f,
    alert: Float = 0f,
    loop: ClosedFloatingPointRange<Float>? = null,
    loopIn: Float? = null,
    bass: ByteArray? = null,
    behind: (DrawScope.() -> Unit)? = null,
    phrases: Phrases? = null,
    durationMs: Int = 0,
    phraseLabels: PhraseLabels? = null,
    bandGap: Dp = 0.dp,
) {
    val runs = remember(peaks, bass) { RunLevels(peaks, bass) }
    Canvas(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Palette.surface2)
            .padding(top = 2.dp, bottom = 2.dp + bandGap),
    ) {
        drawWaveform(bandGap, behind, phrases, durationMs, window, played, alert, loop, color, loopIn,
            peaks, peaksSpan, bass, runs, grid, gridEvery, phraseLabels)
    }
}

// Peaks and the low band grouped for drawing, remembered per track.
internal class RunLevels(private val peaks: ByteArray, private val bass: ByteArray?) {
    private val groups = HashMap<Int, Pair<FloatArray, FloatArray>>()

    // Mix and low-band levels, 0..1, one per group of [group] peaks: the root mean square of the
    // group. Worked out once per group size.
    fun of(group: Int): Pair<FloatArray, FloatArray> = groups.getOrPut(group) {
        val n = (peaks.size + group - 1) / group
        val mix = FloatArray(n) { rms(peaks, it * group, min((it + 1) * group, peaks.size)) }
        val low = FloatArray(n) { g -> bass?.let { rms(it, g * group, min((g + 1) * group, it.size)) } ?: 0f }
        mix to low
    }
}

// Root mean square of levels[from until to], each byte read as 0..1.
fun rms(levels: ByteArray, from: Int, to: Int): Float {
    if (to <= from) return 0f
    var sum = 0f
    for (j in from until to) { val v = (levels[j].toInt() and 0xFF) / 255f; sum += v * v }
    return sqrt(sum / (to - from))
}


// Shifts a Camelot key (1A–12B) by `semitones`: each semitone moves the wheel seven steps.
// Null for anything that is not a Camelot key.
private fun camelot(key: String, semitones: Int): String? {
    val m = Regex("""^(\d{1,2})([ABab])$""").find(key.trim()) ?: return null
    val n = m.groupValues[1].toInt()
    if (n !in 1..12) return null
    // Each semitone moves seven steps round the 12-step wheel, and floorMod keeps negative shifts
    // in range: 8B +2 gives (7 + 14) mod 12 + 1 = 10B, and 8B −1 gives (7 − 7) mod 12 + 1 = 1B.
    val q = Math.floorMod(n - 1 + 7 * semitones, 12) + 1
    val o = m.groupValues[2].uppercase()
    return "$q$o"
}

fun shiftKey(key: String, semitones: Int): String = camelot(key, semitones) ?: key

// Semitone offset with its sign; the minus is U+2212.
private fun signed(s: Int) = if (s > 0) "+$s" else "\u2212${-s}"

// Key label: the key itself, or the shifted key with the signed offset ("8B +2", "Key −1").
fun keyLabel(key: String, semitones: Int): String {
    // With no shift any key shows unchanged, even a non-Camelot one; an empty key shows "Key".
    if (semitones == 0) return key.ifEmpty { "Key" }
    // A shifted key that is not Camelot shows as "Key" with the offset.
    val c = camelot(key, semitones) ?: "Key"
    return "$c ${signed(semitones)}"
}

private fun readNow(now: State<Long>): Long {
    return now.value
}

private fun isChoosing(choosing: MutableState<Boolean>): Boolean {
    return choosing.value
}

private fun setChoosing(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

@Composable
private fun DeckHeaderKey(
    track: DeckTrack,
    shift: Int,
    lead: (@Composable (Dp) -> Unit)?,
    input: Input?,
    color: Color,
    choosing: MutableState<Boolean>,
    size: Int
) {
    // Only tappable when input is present. The key is bold only when a lead is given.
    Text(
        keyLabel(track.key, shift),
        color = color,
        fontSize = size.sp,
        fontWeight = FontWeight.Bold.takeIf { lead != null },
        fontFamily = FontFamily.Monospace,
        modifier =
            if (input != null)
                Modifier.help("Shift the key").clip(RoundedCornerShape(4.dp))
                    .clickable { setChoosing(choosing, true) }
            else Modifier,
    )

}

private fun isPhoneChoosing(choosing: MutableState<Boolean>): Boolean {
    return choosing.value
}

private fun setPhoneChoosing(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

@Composable
private fun KeyDialog(key: String, shared: Int, color: Color, onShift: (Int) -> Unit, onDismiss: () -> Unit) {
    val semitones = remember { mutableIntStateOf(shared) }
    // Resync the local value whenever the shared shift changes.
    LaunchedEffect(shared) { semitones.intValue = shared }
    // Updates the local value right after reporting the shift, so the dialog shows the new key
    // before the shared value comes back. The lambda is rebuilt only when onShift changes.
    val shift = remember(onShift) {
        { to: Int ->
            onShift(to)
            semitones.intValue = to
        }
    }
    Dialog(onDismissRequest = onDismiss) { keyDialogCard(key, color, semitones, shift) }
}

@Composable
private fun KeyStep(label: String, color: Color, enabled: Boolean, wide: Boolean = false, onClick: () -> Unit) {

    // A disabled step is drawn in text3 and ignores clicks.
    Text(
        label,
        color = if (enabled) color else Palette.text3,
        fontSize = if (wide) 15.sp else 24.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier =
            Modifier.clip(RoundedCornerShape(10.dp))
                .background(Palette.surface2)
                .clickable(enabled = enabled, onClick = onClick)
                .width(if (wide) 96.dp else 64.dp)
                .padding(vertical = 12.dp),
    )

}

fun bpmText(bpm: Double): String =
    when {
        // Cut-offs sit where rounding would add an integer digit, so the text stays short: 999.994
        // prints "999.99", 999.995 prints "1000.0" rather than "1000.00", and 9999.5 prints
        // "10000". Locale.ROOT keeps the decimal point a '.' in every device locale.
        bpm >= 9999.5 -> String.format(Locale.ROOT, "%.0f", bpm)
        bpm >= 999.995 -> String.format(Locale.ROOT, "%.1f", bpm)
        else -> String.format(Locale.ROOT, "%.2f", bpm)
    }

// One pad of the loop row: a press sends 1 and the release 0 to Control.id(deck, activate).
@Composable
private fun LoopButton(color: Color, phone: Boolean, input: Input, deck: Role, activate: Int, label: String, width: Int, armed: Boolean, off: Color = color, glyph: (@Composable (androidx.compose.ui.graphics.Color) -> Unit)? = null) {
	Pad(label, off, Modifier.width(width.dp), if (phone) 40 else 26, lit = armed,
		fontSize = if (phone) 13 else 11, glyph = glyph) { loopButtonPressed(input, deck, activate, it) }
}

// Accessors for the seek preview's delegated state.
private var MutableState<Float?>.seekTarget: Float? get() = value; set(v) { value = v }
private var MutableState<Boolean>.seekDragging: Boolean get() = value; set(v) { value = v }
private var MutableState<WaveWindow>.seekHeld: WaveWindow get() = value; set(v) { value = v }
private val State<() -> WaveWindow>.seekShown: () -> WaveWindow get() = value
private var MutableLongState.seekReleasedAt: Long get() = longValue; set(v) { longValue = v }
private val State<(Float, Boolean) -> Unit>.seekSend: (Float, Boolean) -> Unit get() = value
private var MutableState<Float?>.seekGrabbed: Float? get() = value; set(v) { value = v }
private val State<DeckPlayhead?>.seekPlayhead: DeckPlayhead? get() = value

// Where the live playhead sits as a 0..1 fraction, for the scrub preview. Returns 0 when there
// is no playhead or no duration.
private fun seekPreviewLive(durationMs: Int, playhead: State<DeckPlayhead?>): Float {
	val h = playhead.seekPlayhead ?: return 0f
	// A non-positive duration returns 0 rather than dividing by it. The clamp keeps a position
	// read before the start or past the end inside 0..1, so an overrun shows as the track end.
	return if (durationMs > 0) (h.positionAt(systemMicros()) / durationMs).toFloat().coerceIn(0f, 1f) else 0f
}

private var androidx.compose.runtime.MutableIntState.keyDialogSemitones: Int
	get() = intValue; set(v) { intValue = v }

@Composable
private fun DeckHeaderBodyLine(
    deck: Role,
    values: Map<Int, Float>,
    input: Input?,
    lead: @Composable (Dp) -> Unit,
    loading: String?,
) {
    // Measured here so the jog size follows the width this header is given, not a fixed value.
    BoxWithConstraints {
        val jog = boothJog(maxWidth)
        Column {
            // The lead mark, sized to the jog, with the loading state beside it.
            Row {
                lead(jog)
                Box(Modifier.size(12.dp))
                // Weighted to take the width left after the lead and 12dp spacer; null shows the
                // placeholder, and long titles end in an ellipsis after two lines.
                Text(
                    loading ?: "No track loaded",
                    color = Palette.text3, fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
            }
            Gap(8)
            BoothRoutes(deck, values, input)
        }
    }
}

// The header content drawn for one deck, with its title, artist, time and tempo readouts.

@Composable
private fun BoxWithConstraintsScope.deckHeaderContent(
    track: DeckTrack, trackTime: Double, loopTempo: Double?, color: Color, deck: Role,
    values: Map<Int, Float>, hasKey: Boolean, rate: Double, shift: Int,
    lead: @Composable (dim: Dp) -> Unit,
    input: Input?,
    keyChoosing: MutableState<Boolean>,
) {
    val jog = boothJog(maxWidth)
    // The 12.dp matches the spacer after the jog, so avail is the width left for the text column.
    val avail = maxWidth - jog - 12.dp
    // With enough room beside the jog the readouts get larger and show the extra
    // elapsed time and tempo change; otherwise they are packed tighter.
    val wideLine = avail >= 170.dp
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        lead(jog)
        // Keep this size equal to the 12.dp subtracted from avail above, or the wideLine threshold
        // will measure the wrong width.
        Box(Modifier.size(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(track.title.ifEmpty { "Untitled" }, color = Palette.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = Palette.text2, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Gap(4)
            // Big remaining (−time), plus the elapsed time when there is room.
            Row(verticalAlignment = Alignment.Bottom) {
                // With durationMs and trackTime in the same milliseconds, 240000 - 215000 gives
                // 25000, which is under 30_000, so the readout turns to the clip colour.
                val rem = track.durationMs - trackTime
                Text("-" + formatTime(rem), color = if (rem < 30_000) Palette.clip else Palette.text,
                    fontSize = if (wideLine) 30.sp else 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    softWrap = false, maxLines = 1)
                if (wideLine) {
                    Box(Modifier.size(10.dp))
                    Text(formatTime(trackTime), color = Palette.text3, fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 5.dp),
                        softWrap = false, maxLines = 1)
                }
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // Tempo readout:
                //   looping -> the loop's tempo, labelled as such;
                //   normally -> the loaded track's BPM scaled by the playback rate.
                // Then the tempo change (when there is room) and the key.
                val tempoSize = if (wideLine) 20.sp else 16.sp
                when {
                    // A loop tempo takes precedence over the track BPM and is shown as given,
                    // without the playback rate applied.
                    loopTempo != null -> {
                        Text("LOOP ", color = Palette.text2, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 3.dp))
                        Text("%.1f".format(loopTempo), color = color,
                            fontSize = tempoSize, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            softWrap = false, maxLines = 1)
                    }
                    else -> track.bpm?.let {
                        // For example, a BPM of 124.0 at rate 1.02 shows "126.5". With no BPM, no
                        // tempo number is drawn.
                        Text("%.1f".format(it * rate),
                            color = color, fontSize = tempoSize, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                            softWrap = false, maxLines = 1)
                    }
                }
                if (wideLine) {
                    Box(Modifier.size(8.dp))
                    // The %+ flag always prints a sign, so a change of 0.025 shows "+2.5%" and a
                    // change of -0.01 shows "-1.0%".
                    Text("%+.1f%%".format(Control.tempoChange(deck, values) * 100), color = Palette.text3, fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.padding(bottom = 3.dp),
                        softWrap = false, maxLines = 1)
                }
                // This gap is always added, even when there is no key to show.
                Box(Modifier.size(if (wideLine) 12.dp else 8.dp))
                if (hasKey) {
                    DeckHeaderKey(track, shift, lead, input, color, keyChoosing, if (wideLine) 16 else 14)
                }
            }
        }
    }
}


// Header row of a deck: the time readouts, the loop buttons and the zoom buttons.
@Composable
private fun BoxWithConstraintsScope.TransportButtonRow(
    deck: Role,
    track: DeckTrack,
    at: Double,
    input: Input?,
    values: Map<Int, Float>,
    zoomed: Boolean,
    level: Int,
    hasLead: Boolean,
) {
    // Narrow mode applies only when loop buttons are shown and the width is under 330dp; it
    // shrinks the spacers and zoom buttons.
    val tight = input != null && maxWidth < 330.dp

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Equal weights on both ends keep the buttons centred.
        if (hasLead) {
            Box(Modifier.weight(1f))
        } else {
            Text(
                text = formatTime(at),
                color = Palette.text2,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }

        if (input != null) {
            LoopButtons(deck, values, input, tight)
            Box(Modifier.size(if (tight) 6.dp else 10.dp))
        }

        // The click handlers write one step from the level captured in this composition, not a
        // value read at click time.
        val min = level
        ZoomButton("−", "Zoom out", enabled = zoomed, width = if (tight) 32 else 40) {
            DeckZoom.levels[deck] = min - 1
        }
        Box(Modifier.size(if (tight) 4.dp else 6.dp))
        val max = level
        // Only the array's size is used here: zoom-in stays enabled while level is below 3, so 3
        // is the highest level it can set.
        ZoomButton("+", "Zoom in", enabled = level < ZOOM_HALF_MS.size, width = if (tight) 32 else 40) {
            DeckZoom.levels[deck] = max + 1
        }

        if (hasLead) {
            Box(Modifier.weight(1f))
        } else {
            // Remaining time, e.g. 180000 ms duration at 60000 ms shows "-" + formatTime(120000).
            Text(
                text = "-" + formatTime(track.durationMs - at),
                color = Palette.text2,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The track header for one deck: title and artist, tempo and key, and the waveform with its beat grid
 * and cue flags. [zoomWave] is the decoded fine zoom, or null until it arrives (the unzoomed header
 * then falls back to the track's own peaks).
 */
@Composable
private fun DeckHeaderContent(
    view: DeckView?,
    lead: (@Composable (Dp) -> Unit)?,
    loading: String?,
    color: Color,
    values: Map<Int, Float>,
    deck: Role,
    input: Input? = null,
    zoomWave: ZoomWave? = null,
) {
    Column {
        val track = view?.track
        if (track != null && track.loaded) {
            // The playhead, wrapped into the active loop when one is set.
            val head = view.playhead
            val now = frameClock(head?.playing == true)
            // Missing control values read as 0.
            val loopBeats = values[Control.id(deck, 88)] ?: 0f
            val loopStart = values[Control.id(deck, 89)] ?: 0f
            val pos = head?.let {
                // The position is extrapolated to the frame time. A missing playhead leaves the
                // position at 0.
                val p = it.positionAt(now)
                (loopMs(loopBeats, loopStart, track.bpm, track.durationMs)
                    ?.let { (st, len) -> wrapInLoop(p, st, len) } ?: p)
                    .coerceIn(0.0, track.durationMs.toDouble())
            } ?: 0.0
            // Seeking from the waveform needs a deck that takes input.
            val seek = input?.let { inp -> remember(inp, deck.ordinal) { { f: Float, _: Boolean -> inp.seek(deck, f) } } }
            // Zooming is per deck; level 0 shows the whole track.
            val level = DeckZoom.level(deck)
            val zoomed = level > 0
            // The last window drawn, read back by the seek preview so a gesture maps against
            // the coordinates actually on screen.
            val shownWindow = remember { WindowRef() }
            // The lambda reads the window at gesture time, so it sees the value stored further
            // down (after this composition computes it), not the one current when the preview was
            // created.
            val shown = seekPreview(track.serial, view.playhead, track.durationMs, seek) { shownWindow.value }
            // A preview target overrides the playhead. A zero duration gives 0 rather than
            // dividing by zero; for example, 30000 ms into a 120000 ms track gives 0.25.
            val frac = shown.target ?: (if (track.durationMs > 0) (pos / track.durationMs).toFloat() else 0f)
            // The same position in ms. A target of 0.5 on a 240000 ms track gives 120000.
            val at = shown.target?.let { it.toDouble() * track.durationMs } ?: pos
            // The deck's audio rate: the playhead's own while it moves, else the pitch fader.
            val haveRate = head?.let { it.playing || it.rate > 0f } == true
            // With a tempo change of 0.08, rate is 1.08, so a 125 BPM track reads 135.0 BPM.
            val rate = if (haveRate) head.rate.toDouble() else 1.0 + Control.tempoChange(deck, values)
            // A loop synced to tempo reports the loop's BPM instead of the track's.
            val loopTempo = track.bpm?.let { bpm ->
                val sync = (values[Control.id(deck, 124)] ?: 0f) == 1f
                // Sync counts as on only when the control is exactly 1.
                if (sync) loopBpm(loopBeats, bpm, rate) else null
            }
            // The key-lock readout: the track's key and its shift in semitones.
            val keyShift = (values[Control.id(deck, 9)] ?: 0f).toInt()
            val choosingState = remember { mutableStateOf(false) }
            var choosing by choosingState
            if (choosing && input != null) {
                KeyDialog(track.key, keyShift, color,
                    onShift = remember(input, deck.ordinal) { { s: Int -> input.set(Control.id(deck, 9), s.toFloat()) } },
                    onDismiss = remember { { choosing = false } })
            }

            // The key with its shift; without a lead slot, a deck that takes input opens the chooser on tap.
            @Composable
            fun Key(size: Int) {
                val name = track.key.ifEmpty { "—" }
                Text(
                    if (keyShift != 0) "%s %+d".format(name, keyShift) else name,
                    color = color, fontSize = size.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
                    modifier = if (lead == null && input != null) Modifier.clickable { choosing = true } else Modifier,
                )
            }

            // A deck that takes input shows the key slot even without a key, so the chooser stays
            // reachable.
            val hasKey = track.key.isNotEmpty() || keyShift != 0 || input != null
            if (lead != null) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    deckHeaderContent(track, at, loopTempo, color, deck, values, hasKey, rate, keyShift, lead, input, choosingState)
                }
                Gap(8)
                BoothRoutes(deck, values, input)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(track.title.ifEmpty { "Untitled" }, color = Palette.text, fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    OutputTags(deck, values)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(track.artist, color = Palette.text2, fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The LOOP label marks the tempo as the loop's rather than the full track's.
                    if (loopTempo != null) {
                        Text("LOOP ", color = Palette.text2, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold)
                        Text("%.1f BPM".format(loopTempo), color = color, fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace)
                    } else track.bpm?.let {
                        Text("%.1f BPM".format(it * rate), color = color, fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                    if (hasKey) {
                        // loopTempo needs a track BPM, so this check covers both tempo readouts.
                        if (track.bpm != null) {
                            Text(" · ", color = color, fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                        Key(13)
                    }
                }
            }
            // The load/analyze status only shows when present.
            if (loading != null) {
                Text(loading, color = Palette.text3, fontSize = 12.sp)
            }
            Gap(8)
            // A held seek preview keeps its own window; otherwise the zoom follows the playhead,
            // scaled by the deck's wave rate, and unzoomed shows the whole track.
            val window = shown.held ?: if (zoomed)
                // Zoom levels start at 1, so level 1 uses the first half-width.
                zoomWindow(at, track.durationMs, ZOOM_HALF_MS[level - 1] * waveRate(deck, values))
            else WaveWindow.WHOLE
            // Stored after the window is chosen, so the next seek gesture maps against exactly
            // what this pass draws.
            shownWindow.value = window
            // The beat grid needs an analysed BPM and a known duration; only the zoomed wave draws it.
            val grid = track.bpm?.let { bpm ->
                if (track.durationMs > 0) BeatGrid(bpm, track.firstBeatMs, track.durationMs, Control.beatsPerBar(deck, values)) else null
            }
            // The decoded fine zoom, used only while it belongs to this track and has peaks.
            val zoom = zoomWave?.takeIf { it.serial == track.serial && it.mix.isNotEmpty() && track.durationMs > 0 }
            // Unzoomed, the fine zoom is only used if it covers the whole track.
            val levels = if (zoomed) zoom else zoom?.takeIf { it.covers(track.durationMs) }
            // Zoomed without a usable fine zoom, the wave is drawn empty rather than stretching
            // the coarse track peaks.
            val overview = levels?.mix ?: if (zoomed) ByteArray(0) else track.wave
            Box(Modifier.fillMaxWidth().height(44.dp)) {
                // A cue point, as a fraction of the track; negative means none.
                val loopIn = (values[Control.id(deck, 123)] ?: -1f)
                    .takeIf { it >= 0f && track.durationMs > 0 }
                    ?.let { it / track.durationMs }
                // The grid subdivision is 4 × beatsPerBar (16 in 4/4) below the deepest level and
                // 1 at the deepest. endAlert gets the ms remaining from the shown position.
                Waveform(
                    overview, frac, color, Modifier.fillMaxSize().then(shown.modifier),
                    if (zoomed) grid else null, window,
                    if (level < ZOOM_HALF_MS.size) 4 * (grid?.beatsPerBar ?: 4) else 1,
                    levels?.span(track.durationMs) ?: 1f,
                    endAlert(track.durationMs - at),
                    loopSpan(loopBeats, loopStart, track.bpm, track.durationMs),
                    loopIn,
                    levels?.bass,
                    phrases = LocalPhrases.current.of(deck, track),
                    durationMs = track.durationMs,
                )
                // Flags use the same window as the wave, so they line up with it when zoomed.
                CueFlags(cueMarks(deck, values, track.durationMs), window, Modifier.fillMaxSize(), 12.dp)
            }
            Gap(4)
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Gets the previewed position while a seek is held, not the live playhead.
                TransportButtonRow(deck, track, at, input, values, zoomed, level, lead != null)
            }
        } else {
            if (lead != null) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    DeckHeaderBodyLine(deck, values, input, lead, loading)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A loading status replaces the "No track loaded" text.
                    Text(loading ?: "No track loaded", color = Palette.text3, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    OutputTags(deck, values)
                }
                // While loading, a blank line holds the prompt's place.
                Text(if (loading != null) " " else "Load one from Playlist.", color = Palette.text3, fontSize = 12.sp)
            }
            Gap(8)
            // An empty wave keeps the 44 dp height, so the layout does not jump when a track
            // loads.
            Waveform(ByteArray(0), 0f, color, Modifier.fillMaxWidth().height(44.dp))
        }
    }
}

@Composable
private fun PhoneDeckRow(head: DeckPlayhead?, deck: Role, values: Map<Int, Float>, track: DeckTrack?, color: Color, view: DeckView?, ref: Role?, refPlaying: Boolean, refView: ((Role) -> DeckView?)?, phrases: Phrases?, input: Input, loopBeats: Float) {
    BoxWithConstraints {
        // Below 380 dp the BPM font shrinks and LoopButtons receive the tight flag.
        val tight = maxWidth < 380.dp
        Row(verticalAlignment = Alignment.CenterVertically) {
            val live = head != null && (head.playing || head.rate > 0f)
            // A live playhead reports its actual rate. Otherwise the rate comes from the tempo
            // control, so a change of 0.08 gives 1.08.
            val rate = if (live) head.rate.toDouble() else 1.0 + Control.tempoChange(deck, values)
            // with control 124 switched on the shown tempo follows the loop length
            val loopTempo = track?.bpm?.takeIf { values[Control.id(deck, 124)] == 1f }?.let { loopBpm(loopBeats, it, rate) }
            // With no track BPM both values are null and the dimmed placeholder is shown. For
            // example, 125 BPM at rate 1.08 gives 135.
            val bpm = loopTempo ?: track?.bpm?.let { it * rate }
            // a fixed slot fits its 6-char gauge and, unlike a weight share, never collapses
            val bpmStyle = TextStyle(fontSize = if (tight) 18.sp else 20.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The width is measured again only when the style or density changes, so recomposing
            // does not remeasure the gauge.
            val slot = remember(bpmStyle, density) {
                with(density) { measurer.measure("000.00", bpmStyle).size.width.toDp() }
            }
            Text(bpm?.let { bpmText(it) } ?: "---.--", color = if (bpm != null) color else color.copy(alpha = 0.4f),
                modifier = Modifier.width(slot), textAlign = TextAlign.End, maxLines = 1, style = bpmStyle)
            Box(Modifier.size(8.dp))
            // This takes all the width left over by the fixed BPM slot, the spacers and the key
            // box.
            MiniGuide(deck, view, ref, refPlaying, refView ?: { null }, values, phrases, Modifier.weight(1f).height(40.dp))
            Box(Modifier.size(8.dp))
            if (track != null) {
                // A missing value means no shift, and toInt truncates any fraction toward zero.
                val shift = (values[Control.id(deck, 9)] ?: 0f).toInt()
                // This state is remembered inside the track branch, so it is dropped and the
                // dialog closes when the track becomes null.
                var choosing by remember { mutableStateOf(false) }
                if (choosing) {
                    KeyDialog(track.key, shift, color,
                        onShift = { input.set(Control.id(deck, 9), it.toFloat()) },
                        onDismiss = { choosing = false })
                }
                // tapping the key opens the key-shift dialog
                Box(
                    Modifier.height(40.dp).widthIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Palette.surface2)
                        .clickable { choosing = true }
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A nonzero shift is drawn in the deck colour so it stands out.
                    Text(keyLabel(track.key, shift), color = if (shift != 0) color else Palette.text,
                        fontSize = 15.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                Box(Modifier.size(6.dp))
            }
            LoopButtons(deck, values, input, tight, true)
        }
    }
}

// Stores the new shift and reports it to the caller.
private fun keyDialogStep(semitones: MutableIntState, to: Int, onShift: (Int) -> Unit) {
    // Stores before reporting, so an onShift that reads semitones already sees the new value.
    semitones.intValue = to; onShift(to)
}

// The key dialog's content: the key label, the key readout with its caption, and the
// step buttons that shift the key by semitones.
@Composable
private fun keyDialogContent(
    keyName: String,
    keyColour: Color,
    semitones: MutableIntState,
    onShift: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Key", color = Palette.text2, fontSize = 14.sp)
        Gap(8)

        // Big readout: the Camelot code when the key parses; otherwise the key as given
        // (or "0" when empty) with no shift, else the signed shift
        val shown = camelot(keyName, semitones.intValue)
            ?: if (semitones.intValue == 0) keyName.ifEmpty { "0" } else signed(semitones.intValue)
        Text(shown, color = keyColour, fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        Text(
            when {
                semitones.intValue == 0 -> "The track's own key"
                // Checked at shift zero only to test whether the key parses at all; an unparsed
                // key falls back to a bare semitone count.
                camelot(keyName, 0) == null -> "${signed(semitones.intValue)} semitones"
                else -> "$keyName ${signed(semitones.intValue)}"
            },
            color = Palette.text3, fontSize = 13.sp,
        )

        Gap(16)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The steps only report the new shift; semitones changes only when the caller stores
            // it. Enabling the minus button above -12 and plus below 12 keeps stepping within
            // -12..12.
            KeyStep("\u2212", keyColour, semitones.intValue > -12, onClick = { onShift(semitones.intValue - 1) })
            KeyStep("Reset", Palette.text2, semitones.intValue != 0, wide = true, onClick = { onShift(0) })
            KeyStep("+", keyColour, semitones.intValue < 12, onClick = { onShift(semitones.intValue + 1) })
        }

    }
}

// Top-level functions of the deck display screen: the card that wraps a key dialog's content and a
// handler that forwards a loop button's press to the input.

@Composable
private fun keyDialogCard(key: String, color: Color, semitones: MutableIntState, shift: (Int) -> Unit) {
    // Arguments pass through unchanged; the card only adds the surrounding frame.
    Card {
        keyDialogContent(key, color, semitones, shift)
    }
}

// Sends the loop control as fully on or off, depending on whether the button is pressed.
private fun loopButtonPressed(input: Input, deck: Role, code: Int, pressed: Boolean) {
    // Press and release both go to the same Control.id for this deck and code, sending 1f then 0f,
    // so the loop state follows the button.
    input.invoke(Control.id(deck, code), if (pressed) 1f else 0f, true)
}

/** The jog in a deck header at least 330 dp wide. */
val BOOTH_DECK_JOG = 96.dp

/** Deck code of hot cue slot 0's position in ms (slots 0..7 follow; negative where none). */
private const val CUE_AT = 80

/** Zoom level per deck: 0 shows the whole track, level n the n-th of [ZOOM_HALF_MS]. */
object DeckZoom {
    val levels: SnapshotStateMap<Role, Int> = mutableStateMapOf()

    fun level(deck: Role) = levels[deck] ?: 0
}

/** The window a waveform drew last, read back by its seek gestures. */
class WindowRef {
    var value = WaveWindow.WHOLE
}

/**
 * A waveform's seek preview: the track fraction to show instead of the playhead (null for none),
 * the gestures that seek, and the window held while a drag lasts.
 */
class SeekPreview(val target: Float?, val modifier: Modifier, val held: WaveWindow? = null)

/** The beat grid of a loaded track. */
data class BeatGrid(val bpm: Float, val firstBeatMs: Float, val durationMs: Float, val beatsPerBar: Int) {
    constructor(bpm: Float, firstBeatMs: Float, durationMs: Int, beatsPerBar: Int) :
        this(bpm, firstBeatMs, durationMs.toFloat(), beatsPerBar)
}

/** A hot cue: pad [slot] at [fraction] of the track. */
data class CueMark(val slot: Int, val fraction: Float)

/** The deck's hot cues, from the cue positions it reports. */
fun cueMarks(deck: Role, values: Map<Int, Float>, durationMs: Int): List<CueMark> =
    if (durationMs <= 0) emptyList() else (0 until 8).mapNotNull { slot ->
        values[Control.id(deck, CUE_AT + slot)]?.takeIf { it >= 0f }?.let { CueMark(slot, it / durationMs) }
    }

/** A flag per hot cue in [window], in the pad's colour with its number, on a line down the wave. */
@Composable
internal fun CueFlags(cues: List<CueMark>, window: WaveWindow, modifier: Modifier, flagWidth: Dp) {
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        if (window.span <= 0f) return@Canvas
        val w = flagWidth.toPx()
        for (cue in cues) {
            val x = (cue.fraction - window.start) / window.span * size.width
            if (x < 0f || x > size.width) continue
            val color = Palette.hotCues[cue.slot % Palette.hotCues.size]
            drawLine(color, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
            drawRect(color, Offset(x, 0f), Size(w, w))
            val label = measurer.measure(
                "${cue.slot + 1}",
                TextStyle(color = Palette.onAccent, fontSize = 9.sp, fontWeight = FontWeight.Bold),
            )
            drawText(label, topLeft = Offset(x + (w - label.size.width) / 2, (w - label.size.height) / 2))
        }
    }
}

/** A thin line per hot cue in [window], the whole track when null. */
@Composable
internal fun CueTicks(cues: List<CueMark>, window: WaveWindow?, modifier: Modifier) {
    Canvas(modifier) {
        val shown = window ?: WaveWindow.WHOLE
        if (shown.span <= 0f) return@Canvas
        for (cue in cues) {
            val x = (cue.fraction - shown.start) / shown.span * size.width
            if (x < 0f || x > size.width) continue
            drawLine(Palette.hotCues[cue.slot % Palette.hotCues.size], Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
        }
    }
}
