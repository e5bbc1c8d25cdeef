/*
 * Draws a one-row phrase header into a Compose DrawScope. draw puts the phrase title on the left,
 * then calls ahead to paint the upcoming tag and countdown flush right, and gives the span left
 * over to pips. The computed properties reread spot and phrases on every access, so each call to
 * draw reflects the current constructor values. phrases must be non-null whenever spot is, because
 * section and next assert it. pips uses bar both when there is no spot, where one bar fills the
 * whole span, and for its widened current pip.
 */
package com.brariria.app.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.audio.Phrases
import com.brariria.link.Role

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Draws the current phrase name, the upcoming phrase tag with the count left
 * before it, and the progress through the phrase with the current bar opened
 * up into its beats.
 */
internal class Guide(
    val measurer: TextMeasurer,
    val ref: Role?,
    val spot: PhraseSpot?,
    val phrases: Phrases?,
    val b: Double?,
    val a: Double?,
    val perBar: Int = 4,
    val refPerBar: Int = 4,
) {
    private val name  = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = Sora, letterSpacing = 0.8.sp)

    private val count = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

    /**
     * spot.run indexes phrases.sections. next is null when run is the last section, and ahead then
     * shows END.
     */
    val section get() = spot?.let { phrases!!.sections[it.run].toInt() }
    val next get() = spot?.let { phrases!!.sections.getOrNull(it.run + 1)?.toInt() }
    /**
     * Both colours fall back to Palette.text3 when there is no spot or no following section.
     */
    val cur  get() = section?.let(::phraseColor) ?: Palette.text3
    val nextColor get() = next?.let(::phraseColor) ?: Palette.text3
    val last get() = spot?.left == 1
    val locked get() = inPhase(b, a, perBar, refPerBar)

    /**
     * Draws s centred vertically in a band of height h, left-aligned at x or right-aligned to x
     * when end is set. It returns the width drawn so callers can advance, and empty text draws
     * nothing and returns 0.
     */
    private fun DrawScope.text(s: String, style: TextStyle, x: Float, y: Float, h: Float, c: Color, end: Boolean = false): Float {
        if (s.isEmpty()) return 0f
        val l = measurer.measure(s, style.copy(color = c))
        val tx = if (end) x - l.size.width else x
        drawText(l, topLeft = Offset(tx, y + (h - l.size.height) / 2))
        return l.size.width.toFloat()
    }

    /**
     * Draws the upcoming phrase tag ("END" when there is none) and the count
     * left, right-aligned at [right]; returns the width used.
     */
    private fun DrawScope.ahead(right: Float, h: Float): Float {
        val spot = spot ?: return 0f
        // A following section whose name is empty or outside PHRASE_NAMES gets no tag, only the
        // count. No following section gets END.
        val label = next?.let { PHRASE_NAMES.getOrElse(it) { "" } }?.ifEmpty { null } ?: if (next == null) "END" else null
        var x = right
        if (label != null) {
            val l = measurer.measure(label, name.copy(color = if (last) Palette.onAccent else nextColor))
            val px = 6.dp.toPx()
            // The pill is the label plus 6dp on each side and 2dp above and below.
            val w = l.size.width + px * 2
            val hh = l.size.height + 4.dp.toPx()
            val tl = Offset(x - w, (h - hh) / 2)
            if (last) {
                // into is treated as bars here and in pips, so this is beats. For example, into
                // 3.1 with 4 per bar gives 12.4, so b is 0.6 and alpha is 0.82, and alpha resets
                // to 1.0 on each whole beat.
                val beat = spot.into * perBar
                // Fill pulses once per beat while the phrase change is imminent.
                val b = (1.0 - (beat - floor(beat))).toFloat().coerceIn(0f, 1f)
                drawRoundRect(nextColor.copy(alpha = 0.55f + 0.45f * b), tl, Size(w, hh), CornerRadius(4.dp.toPx()))
            }
            drawRoundRect(nextColor, tl, Size(w, hh), CornerRadius(4.dp.toPx()), style = Stroke(1.dp.toPx()))
            drawText(l, topLeft = tl + Offset(px, 2.dp.toPx()))
            // An 8dp gap separates the tag from the count drawn to its left.
            x -= w + 8.dp.toPx()
        }
        x -= text(spot.left.toString(), count, x, 0f, h, if (last) nextColor else Palette.text, end = true)
        // This is the width from the right edge to the count's left edge, which draw keeps clear
        // of pips.
        return right - x
    }

    /**
     * One bar in the phrase's colour, split into [perBar] cells filled up to
     * [played], with a marker where the reference deck stands when it is known.
     */
    private fun DrawScope.bar(x: Float, w: Float, y: Float, cellH: Float, played: Double?) {
        val p = 3.dp.toPx()
        drawRoundRect(cur.copy(alpha = 0.16f), Offset(x, y - p), Size(w, cellH + 2 * p), CornerRadius(4.dp.toPx()))
        drawRoundRect(cur, Offset(x, y - p), Size(w, cellH + 2 * p), CornerRadius(4.dp.toPx()), style = Stroke(1.5.dp.toPx()))
        val gap = 2.dp.toPx()
        val inner = w - 2 * p
        // The cells share the inner width left after the gaps between them.
        val cw = (inner - (perBar - 1) * gap) / perBar
        for (c in 0 until perBar) {
            val cx = x + p + c * (cw + gap)
            drawRoundRect(Palette.surface3, Offset(cx, y), Size(cw, cellH), CornerRadius(2.dp.toPx()))
            // Each cell fills by how far played passes its index. Played 2.5 gives cells 0 and 1
            // full, cell 2 half and cell 3 empty, and null leaves them all empty.
            val f = ((played ?: 0.0) - c).toFloat().coerceIn(0f, 1f)
            if (f > 0f) drawRoundRect(cur, Offset(cx, y), Size(cw * f, cellH), CornerRadius(2.dp.toPx()))
        }
        val ra = a
        val r = ref
        if (ra != null && r != null) {
            // The inBar result over refPerBar is mapped across the inner width. The marker extends
            // 6dp past the cells and turns Palette.ok when locked.
            val lx = x + p + (inBar(ra, refPerBar) / refPerBar * inner).toFloat()
            drawLine(if (locked) Palette.ok else Palette.role(r), Offset(lx, y - 6.dp.toPx()), Offset(lx, y + cellH + 6.dp.toPx()), 2.5.dp.toPx())
        }
    }

    /**
     * Progress through the phrase: one pip per group of bars, with the current
     * one widened into a full [bar].
     */
    private fun DrawScope.pips(x0: Float, x1: Float, y: Float, pipH: Float) {
        val played = b?.let { inBar(it, perBar) }
        val spot = spot
        if (spot == null) { bar(x0, x1 - x0, y, pipH, played); return }
        // Groups bars so there are at most 16 pips. 32 bars give per 2 and n 16, 20 bars give per
        // 2 and n 10, and 8 bars give one pip each.
        val per = ceil(spot.bars / 16.0).toInt().coerceAtLeast(1)
        val n = ceil(spot.bars.toDouble() / per).toInt()
        val gap = 3.dp.toPx()
        val at = floor(spot.into / per).toInt().coerceIn(0, n - 1)
        // The current pip takes four units, every other pip one.
        val wide = 4f
        // The n-1 narrow pips, one four-unit pip and the n-1 gaps together fill exactly x1 - x0.
        val unit = (x1 - x0 - gap * (n - 1)) / (n - 1 + wide)
        var x = x0
        for (p in 0 until n) {
            if (p == at) {
                // When played is null, the bar's fill comes from the fractional part of into,
                // converted to beats.
                bar(x, unit * wide, y, pipH, played ?: ((spot.into - floor(spot.into)) * perBar))
                x += unit * wide + gap
            } else {
                drawRoundRect(Palette.surface3, Offset(x, y), Size(unit, pipH), CornerRadius(2.dp.toPx()))
                // into 5.5 with per 2 gives 2.75, so pips 0 and 1 are full, pip 2 is the widened
                // one and pip 3 is empty.
                val fill = (spot.into / per - p).toFloat().coerceIn(0f, 1f)
                if (fill > 0f) drawRoundRect(cur, Offset(x, y), Size(unit * fill, pipH), CornerRadius(2.dp.toPx()))
                x += unit + gap
            }
        }
    }

    fun draw(d: DrawScope) {
        val h = d.size.height

        val title = PHRASE_NAMES.getOrElse(section ?: 0) { "" }
        val w = d.text(title, name, 0f, 0f, h, cur)
        // When a title was drawn, pips start at a fixed 54dp whatever the title's width.
        val x0 = if (w > 0) d.run { 54.dp.toPx() } else 0f

        val right = d.ahead(d.size.width, h)
        // Pips stop 10dp before the ahead block when it drew anything, and form a 12dp strip
        // centred vertically.
        d.pips(x0, d.size.width - right - (if (right > 0) d.run { 10.dp.toPx() } else 0f), (h - d.run { 12.dp.toPx() }) / 2, d.run { 12.dp.toPx() })
    }
}
