package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.audio.Phrases
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.loopMs
import com.brariria.link.systemMicros
import com.brariria.link.wrapInLoop

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.round

/**
 * The other loaded deck that [deck] is phased against, or null when there is none.
 */
fun phaseAgainst(deck: Role, decks: Map<Role, DeckView>, values: Map<Int, Float>): Role? {
    // This excludes the deck itself and any deck without a positive BPM, which could not be
    // phased.
    fun loaded(d: Role): Boolean =
        d != deck && decks[d]?.track?.let { it.loaded && (it.bpm ?: 0f) > 0f } == true

    // A lead is taken from any loaded deck whose flag is set, whether it is playing or not. It
    // only wins outright when this deck's own flag is also set.
    val lead = Role.DECKS.firstOrNull { loaded(it) && values[Control.id(it, 68)] == 1f }
    if (lead != null && values[Control.id(deck, 67)] == 1f) return lead
    val playing = Role.DECKS.filter { loaded(it) && values[Control.id(it, 64)] == 1f }
    // Playing decks that are audible on main are the first choice, so the phase shown is against
    // what the listener hears.
    val main = playing.filter { Control.heardOnMain(it, values) }
    // Prefer the lead, then the partner deck, among those heard on main; then among all playing.
    return main.firstOrNull { it == lead }
        ?: main.firstOrNull { it == deck.partner }
        ?: main.firstOrNull()
        ?: playing.firstOrNull { it == deck.partner }
        ?: playing.firstOrNull()
}

/** The deck's position in beats from its first beat, or null without a loaded, timed track. */
fun beatsAt(deck: Role, view: DeckView?, values: Map<Int, Float>, now: Long): Double? {
    val t = view?.track?.takeIf { it.loaded } ?: return null
    val bpm = t.bpm?.takeIf { it > 0f } ?: return null
    val pos = positionAt(deck, view, values, now) ?: return null
    // Dividing by the beat length in ms gives beats from the first beat. At 120 BPM a beat is 500
    // ms, so 1500 ms past the first beat is 3.0, and a position before the first beat gives a
    // negative value.
    return (pos - t.firstBeatMs) / (60_000.0 / bpm)
}

/** The playhead's position in ms at [now], wrapped into the active loop if there is one. */
fun positionAt(deck: Role, view: DeckView, values: Map<Int, Float>, now: Long): Double? {
    val t = view.track
    // A playhead left from an earlier load carries a different serial, so it is ignored until the
    // new track's playhead arrives.
    val head = view.playhead?.takeIf { it.serial == t.serial } ?: return null
    val loop = loopMs(
        (values[Control.id(deck, 88)] ?: 0f).toDouble(),
        values[Control.id(deck, 89)] ?: 0f,
        t.bpm,
        t.durationMs,
    )
    val p = head.positionAt(now)
    // The position is wrapped into the loop only when loopMs yields one. Otherwise the raw
    // playhead position is used.
    return loop?.let { (s, len) -> wrapInLoop(p, s, len) } ?: p
}

/** Which phrase [posMs] falls in, its length in bars, and how many bars into it the position is. */
fun phraseSpot(phrases: Phrases, posMs: Double, bpm: Float, perBar: Int = 4): PhraseSpot? {
    var i = -1
    for (r in 0 until phrases.size) {
        // The starts are assumed ascending. The scan stops at the first start past posMs, so i
        // ends on the last phrase that has begun; before the first start it stays -1 and there is
        // no spot.
        if (phrases.starts[r] > posMs) break
        i = r
    }
    if (i < 0) return null
    val barMs = perBar * 60_000.0 / bpm
    val start = phrases.starts[i]
    // The phrase length is rounded to whole bars and kept at least 1, so the coerceIn below always
    // has a non-empty range. At 120 BPM in 4/4 a bar is 2000 ms, so a 31 900 ms phrase counts as
    // 16 bars.
    val bars = round((phrases.end(i) - start) / barMs).toInt().coerceAtLeast(1)
    return PhraseSpot(i, bars, ((posMs - start) / barMs).coerceIn(0.0, bars.toDouble()))
}

/**
 * The play guide under a deck's transport: the playing phrase and the deck's phase
 * against the reference deck.
 */
@Composable
fun DeckGuide(
    deck: Role,
    view: DeckView?,
    ref: Role?,
    refPlaying: Boolean,
    refView: (Role) -> DeckView?,
    values: Map<Int, Float>,
) {
    val track = view?.track?.takeIf { it.loaded } ?: return
    val bpm = track.bpm?.takeIf { it > 0f } ?: return
    val phrases = LocalPhrases.current.of(deck, track)
    // With neither phrases nor a reference deck, there is nothing to draw.
    if (phrases == null && ref == null) return
    // Frames tick only while this deck or the reference deck is playing.
    val animating = view.playhead?.playing == true || (ref != null && refPlaying)
    var now by remember { mutableLongStateOf(systemMicros()) }
    // The effect is keyed on animating, so a stop cancels the frame loop. The clock is stamped
    // once more on entry so that a paused guide shows the current position and not a stale one.
    LaunchedEffect(animating) {
        now = systemMicros()
        while (animating) withFrameNanos { now = systemMicros() }
    }
    val measurer = rememberTextMeasurer()
    Gap(8)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.surface1)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Beats per bar is read inside the draw scope, so a meter change takes effect on the next
        // frame.
        val perBar = Control.beatsPerBar(deck, values)
        val spot = phrases?.let { p ->
            positionAt(deck, view, values, now)?.let { phraseSpot(p, it, bpm, perBar) }
        }
        val b = beatsAt(deck, view, values, now)
        val a = ref?.let { beatsAt(it, refView(it), values, now) }
        val refPerBar = ref?.let { Control.beatsPerBar(it, values) } ?: perBar
        Guide(measurer, ref, spot, phrases, b, a, perBar, refPerBar).draw(this)
    }
}

/** Where `beats` stands within its own bar, in [0, per). Flooring (not truncating)
 *  before the mod keeps this right for negative beats too. */
fun inBar(beats: Double, per: Int): Double =
    Math.floorMod(floor(beats).toLong(), per.toLong()) + (beats - floor(beats))

/** The drift between the fractional beats of [b] and [a], signed and wrapped into [-0.5, 0.5]. */
fun beatDrift(b: Double?, a: Double?): Double? =
    if (a != null && b != null) {
        // Fractional parts only, so whole-beat offsets between the decks don't count. Subtracting
        // round folds the difference into [-0.5, 0.5]; e.g. b=10.95, a=3.05 gives frac 0.9, drift
        // -0.1.
        val frac = (b - floor(b)) - (a - floor(a))
        frac - round(frac)
    } else null

fun inPhase(b: Double?, a: Double?, perBar: Int, refPerBar: Int): Boolean {
    val drift = beatDrift(b, a) ?: return false
    // The tolerance is 0.02 beat, about 10 ms at 120 BPM.
    if (abs(drift) >= 0.02) return false
    // With equal bar lengths the downbeats must coincide as well.
    return perBar != refPerBar ||
        Math.floorMod(round(b!!).toLong(), perBar.toLong()) ==
        Math.floorMod(round(a!!).toLong(), refPerBar.toLong())
}

/**
 * The compact meter: one cell per beat of the bar, filled up to the current beat, with the
 * bar count in the phrase at the right when there is room, and a mark for the reference
 * deck's place in its bar (green when in phase).
 */
@Composable
fun MiniGuide(
    deck: Role,
    view: DeckView?,
    ref: Role?,
    refPlaying: Boolean,
    refView: (Role) -> DeckView?,
    values: Map<Int, Float>,
    phrases: Phrases?,
    modifier: Modifier,
) {
    val track = view?.track?.takeIf { it.loaded && (it.bpm ?: 0f) > 0f }
    // Frames tick only while this deck or the reference deck is playing.
    val animating = view?.playhead?.playing == true || (ref != null && refPlaying)
    var now by remember { mutableLongStateOf(systemMicros()) }
    LaunchedEffect(animating) {
        now = systemMicros()
        while (animating) withFrameNanos { now = systemMicros() }
    }
    val measurer = rememberTextMeasurer()
    val mono = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    Canvas(modifier) {
        val perBar = Control.beatsPerBar(deck, values)
        val b = track?.let { beatsAt(deck, view, values, now) }
        val spot = if (track != null && phrases != null) {
            positionAt(deck, view, values, now)?.let { phraseSpot(phrases, it, track.bpm!!, perBar) }
        } else null
        val accent = spot?.let { phraseColor(phrases!!.sections[it.run].toInt()) } ?: Palette.role(deck)

        val h = size.height
        val cellH = 12.dp.toPx()
        val y = (h - cellH) / 2
        var right = size.width
        val gap = 3.dp.toPx()

        if (spot != null) {
            val laid = measurer.measure(
                "${min(floor(spot.into).toInt() + 1, spot.bars)}/${spot.bars}",
                mono.copy(color = Palette.text2),
            )
            // Reserve the widest count so the row doesn't reflow as the bar number changes.
            val widest = measurer.measure("${spot.bars}/${spot.bars}", mono).size.width
            val rest = right - widest - 6.dp.toPx()
            // The count is drawn only if the cells can still be at least 9 dp wide; otherwise the
            // whole width goes to the cells.
            if (rest >= perBar * 9.dp.toPx() + (perBar - 1) * gap) {
                drawText(laid, topLeft = Offset(right - laid.size.width, (h - laid.size.height) / 2))
                right = rest
            }
        }

        // Cells are capped at 16 dp each. A zero or negative width skips drawing, which avoids
        // negative cell sizes.
        val w = min(right, perBar * 16.dp.toPx() + (perBar - 1) * gap)
        if (w <= 0f) return@Canvas
        val cw = (w - (perBar - 1) * gap) / perBar
        val played = b?.let { inBar(it, perBar) }
        for (c in 0 until perBar) {
            val cx = c * (cw + gap)
            drawRoundRect(Palette.surface3, Offset(cx, y), Size(cw, cellH), CornerRadius(2.dp.toPx()))
            // Each cell fills by the part of the current beat that lies in it. Cells before the
            // current beat are full and later ones empty; e.g. 2.4 gives 1, 1, 0.4, 0.
            val f = ((played ?: 0.0) - c).toFloat().coerceIn(0f, 1f)
            if (f > 0f) drawRoundRect(accent, Offset(cx, y), Size(cw * f, cellH), CornerRadius(2.dp.toPx()))
        }

        val a = ref?.let { beatsAt(it, refView(it), values, now) }
        if (a != null && b != null) {
            val refPerBar = Control.beatsPerBar(ref, values)
            // The mark is placed by the reference deck's own bar length, so decks in different
            // meters still map onto the full width.
            val lx = (inBar(a, refPerBar) / refPerBar * w).toFloat().coerceIn(0f, w)
            val locked = inPhase(b, a, perBar, refPerBar)
            drawLine(
                if (locked) Palette.ok else Palette.role(ref),
                Offset(lx, y - 5.dp.toPx()),
                Offset(lx, y + cellH + 5.dp.toPx()),
                strokeWidth = 2.5.dp.toPx(),
            )
        }
    }
}

/** Where a position stands in its phrase: run [run] of the map, [bars] long, [into] bars into it. */
data class PhraseSpot(val run: Int, val bars: Int, val into: Double) {
    /** Bars left in the phrase, counting the one playing; 1 in its last bar. */
    val left: Int get() = (bars - floor(into).toInt()).coerceAtLeast(1)
}
