package com.brariria.app.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import com.brariria.app.audio.Phrases
import com.brariria.link.DeckTrack
import com.brariria.link.Role

/** Phrase analysis per deck, provided to the waveform draws. */
internal val LocalPhrases = compositionLocalOf<Map<Role, Phrases>> { emptyMap() }

/** The deck's phrases, only if they belong to [track] and there is something to draw. */
internal fun Map<Role, Phrases>.of(deck: Role, track: DeckTrack?): Phrases? =
    this[deck]?.takeIf { p -> track != null && p.serial == track.serial && p.size > 0 && track.durationMs > 0 }

/** Section colours by section index; index 0 doubles as the fallback. */
internal val PHRASE_COLORS =
    listOf(Color(0xFF45D483), Color(0xFF7FA7C9), Color(0xFFFFC53D), Color(0xFFFF4D6D), Color(0xFF8C7BFF), Color(0xFF6B7A8F))

/** Section labels by section index. */
internal val PHRASE_NAMES = listOf("", "INTRO", "BUILD", "DROP", "BREAK", "OUTRO")

/**
 * Negative or out-of-range section indices fall back to the first colour rather than throwing.
 */
internal fun phraseColor(section: Int): Color = PHRASE_COLORS.getOrElse(section) { PHRASE_COLORS[0] }

/**
 * Draws the phrase sections of a track over the visible [window] of a waveform. With [behind], each
 * section is a faint full-height wash; otherwise a thin band under the wave, dimmed where already
 * [played], with optional [labels] drawn above it when they fit. [drop] shifts the band down.
 */
internal fun DrawScope.drawPhrases(
    phrases: Phrases,
    durationMs: Int,
    window: WaveWindow,
    played: Float,
    behind: Boolean,
    labels: PhraseLabels? = null,
    drop: Float = 0f,
) {
    // An empty track or a zero-width window would divide by zero in the scale below.
    if (durationMs <= 0 || window.span <= 0f) return
    val scale = size.width / window.span
    // The window is in track fractions, e.g. a start of 0.5 and a span of 0.25 puts the 0.5
    // fraction at x 0 and 0.75 at the right edge.
    fun x(ms: Int) = (ms.toFloat() / durationMs - window.start) * scale
    val band = 3.dp.toPx()
    val notch = 1.dp.toPx() // gap before each section after the first
    val top = size.height + 2.dp.toPx() + drop - band
    val playedX = (played.coerceIn(0f, 1f) - window.start) * scale
    for (i in 0 until phrases.size) {
        val x0 = x(phrases.starts[i])
        // The section end is capped at the track's end so a last section that overruns does not
        // draw past it.
        val x1 = minOf(x(phrases.end(i)), x(durationMs))
        // Sections wholly off screen or with no width are skipped.
        if (x1 <= 0f || x0 >= size.width || x1 <= x0) continue
        val color = phraseColor(phrases.sections[i].toInt())
        val from = maxOf(0f, x0)
        val to = minOf(size.width, x1)
        if (behind) {
            drawRect(color.copy(alpha = 0.06f), Offset(from, -2.dp.toPx()), Size(to - from, size.height + 4.dp.toPx() + drop))
            continue
        }
        // The notch is only added where the section really begins on screen, not when it is
        // clipped at the left edge.
        val start = if (i > 0 && x0 >= 0f) from + notch else from
        if (start >= to) continue
        // The part already played is drawn dimmer, up to the playhead or the section end,
        // whichever comes first.
        if (playedX > start) drawRect(color.copy(alpha = 0.4f), Offset(start, top), Size(minOf(to, playedX) - start, band))
        if (playedX < to) drawRect(color, Offset(maxOf(start, playedX), top), Size(to - maxOf(start, playedX), band))
        // label only when it fits inside the section with padding on both sides
        labels?.of(phrases.sections[i].toInt())?.let { label ->
            val pad = 4.dp.toPx()
            // A label that would crowd the section edges is dropped instead of being clipped.
            if (from + pad + label.size.width + pad <= to) {
                val y = top - label.size.height - 1.dp.toPx()
                // Labels of fully played sections are drawn at half strength.
                drawText(label, topLeft = Offset(from + pad, y), alpha = if (playedX >= to) 0.5f else 1f)
            }
        }
    }
}

/** The section names of [PHRASE_NAMES] laid out once in [style], for drawing over a waveform. */
class PhraseLabels(measurer: TextMeasurer, style: TextStyle) {
    private val laid = PHRASE_NAMES.map { if (it.isEmpty()) null else measurer.measure(it, style) }

    /** The laid-out name of [section], or null for an unnamed one. */
    fun of(section: Int): TextLayoutResult? = laid.getOrNull(section)
}
