/*
 * Paints one waveform frame onto a Compose DrawScope in layers from back to front: the caller's
 * background, the phrase band underlay, the alert tint, the loop region and its markers, the peak
 * bars, the beat grid, the phrase overlay and finally the playhead. Track positions are fractions
 * that are mapped through the window's start and span onto the canvas width, so layers are skipped
 * when the span is zero. Bars come from cached mix and bass run levels when a bass array matches
 * the peaks in size; otherwise each bar shows the highest raw peak in its group of bins.
 */
package com.brariria.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brariria.app.audio.Phrases
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Stands in for the run arrays when there is no bass layer, so the destructuring below still gets
 * two arrays; they are never indexed because layered is false.
 */
internal val EMPTY_RUNS: Pair<FloatArray, FloatArray> = FloatArray(0) to FloatArray(0)

internal fun DrawScope.drawWaveform(
    bandGap: Dp,
    behind: (DrawScope.() -> Unit)?,
    phrases: Phrases?,
    durationMs: Int,
    window: WaveWindow,
    played: Float,
    alert: Float,
    loop: ClosedFloatingPointRange<Float>?,
    color: Color,
    loopIn: Float?,
    peaks: ByteArray,
    peaksSpan: Float,
    bass: ByteArray?,
    runs: RunLevels,
    grid: BeatGrid?,
    gridEvery: Int,
    phraseLabels: PhraseLabels?,
) {
    // Extra height below the waveform covered by the phrase band.
    val under = (2.dp + bandGap).toPx()

    behind?.invoke(this)
    // drawPhrases is called with true here and again with false after the bars, so phrase drawing
    // happens both beneath and above the waveform.
    if (phrases != null) drawPhrases(phrases, durationMs, window, played, true, drop = bandGap.toPx())

    // Clamping keeps the tint alpha between 0 and 0.6; an alert of zero or less draws nothing.
    val fill = alert.coerceIn(0f, 1f)
    if (fill > 0f) {
        drawRect(
            Palette.clip.copy(alpha = 0.6f * fill),
            topLeft = Offset(0f, -2.dp.toPx()),
            size = Size(size.width, size.height + 2.dp.toPx() + under),
        )
    }
    if (loop != null && window.span > 0f) {
        // For example, with window start 0.25, span 0.5 and width 400, a loop start of 0.3 maps to
        // 0.05 / 0.5 * 400 = 40 px; clamping lets a loop that runs off screen fill to the edge.
        val x0 = ((loop.start - window.start) / window.span * size.width).coerceIn(0f, size.width)
        val x1 = ((loop.endInclusive - window.start) / window.span * size.width).coerceIn(0f, size.width)
        if (x1 > x0) drawRect(
            color = color.copy(alpha = 0.22f),
            topLeft = Offset(x0, -2.dp.toPx()),
            size = Size(max(1f, x1 - x0), size.height + 2.dp.toPx() + under),
        )
        // An edge line is drawn only when the real edge lies inside the window, so a clamped x at
        // the border is not drawn as an edge.
        for ((edge, x) in listOf(loop.start to x0, loop.endInclusive to x1)) {
            if (edge >= window.start && edge <= window.end) {
                drawLine(color, Offset(x, -2.dp.toPx()), Offset(x, size.height + under), 1.5.dp.toPx())
            }
        }
    }
    if (loopIn != null && window.span > 0f && loopIn >= window.start && loopIn <= window.end) {
        val x = (loopIn - window.start) / window.span * size.width
        drawLine(color, Offset(x, -2.dp.toPx()), Offset(x, size.height + under), 1.5.dp.toPx())
    }
    if (peaks.isNotEmpty() && window.span > 0f && peaksSpan > 0f) {
        // With a peaksSpan of 1 and 1000 peaks, bin is 0.001; a span of 0.5 on 400 px gives a
        // scale of 800, so w is 0.8 px and group is ceil(1.25) = 2.
        val bin = peaksSpan / peaks.size
        val scale = size.width / window.span
        val w = bin * scale
        val mid = size.height / 2
        // When bins are narrower than a pixel, group several bins into one bar.
        val group = if (w < 1f) ceil(1f / w).toInt() else 1
        // Rounding down to a multiple of group keeps i / group aligned with the per-group run
        // levels as the window scrolls.
        val from = floor(window.start / bin).toInt().coerceIn(0, peaks.size) / group * group
        val to = ceil(window.end / bin).toInt().coerceIn(0, peaks.size)
        val layered = bass != null && bass.size == peaks.size
        // Cached mix and bass run levels for this group size.
        val (mixRuns, bassRuns) = if (layered) runs.of(group) else EMPTY_RUNS
        for (i in from until to step group) {
            val end = min(i + group, peaks.size)
            val x = (i * bin - window.start) * scale
            // Compares the centre of the bin group with the played fraction.
            val past = (i + group * 0.5f) * bin < played // dim behind the playhead
            // The factor 0.8 leaves a gap between bars, and each bar stays at least 1 px wide.
            val barWidth = max(1f, w * group * 0.8f)
            if (layered) {
                val mixH = mixRuns[i / group] * size.height
                drawRect(
                    color.copy(alpha = if (past) 0.14f else 0.38f),
                    Offset(x, mid - mixH / 2),
                    Size(barWidth, max(1f, mixH)),
                )
                val bassH = bassRuns[i / group] * size.height
                drawRect(
                    if (past) color.copy(alpha = 0.35f) else color,
                    Offset(x, mid - bassH / 2),
                    Size(barWidth, max(1f, bassH)),
                )
            } else {
                var p = 0
                // Peaks are unsigned bytes, so masking with 0xff gives 0..255 before scaling to
                // the height.
                for (j in i until end) p = max(p, peaks[j].toInt() and 0xff)
                val h = p / 255f * size.height
                drawRect(
                    if (past) color.copy(alpha = 0.35f) else color,
                    Offset(x, mid - h / 2),
                    Size(barWidth, max(1f, h)),
                )
            }
        }
    }
    if (grid != null) {
        for ((x, bar, phrase) in gridLines(grid, size.width, 3.dp.toPx(), window, gridEvery)) {
            drawLine(Palette.text.copy(alpha = gridAlpha(bar, phrase)), Offset(x, 0f), Offset(x, size.height), 1f)
        }
    }
    if (phrases != null) drawPhrases(phrases, durationMs, window, played, false, phraseLabels, bandGap.toPx())
    if (played > 0f && window.span > 0f) {
        // The playhead is skipped when played is zero or when it maps outside the canvas.
        val x = (played.coerceIn(0f, 1f) - window.start) / window.span * size.width
        if (x >= 0f && x <= size.width) {
            drawLine(Palette.text, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
        }
    }
}
