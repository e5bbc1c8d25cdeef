/*
 * Draws a track's waveform on a Compose canvas, with optional phrase bands, grid lines, a loop
 * region and marker, and a red alert wash. Every layer is placed through one mapping from track
 * fraction to pixel for the visible window. When the window is the whole track and the peaks cover
 * all of it, the columns read the 256 remembered runs from RunLevels. Otherwise they read the raw
 * peak and low-band bytes. Layers draw in a fixed order, so later ones paint over earlier ones.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brariria.app.audio.Phrases

// Which part of the track the waveform shows, as fractions in [0,1].
data class WaveWindow(val start: Float, val span: Float) {
    val end get() = start + span

    companion object {
        /**
         * Equality is by value, so any window equal to (0f, 1f) takes the remembered-runs path in
         * Waveform.
         */
        val WHOLE = WaveWindow(0f, 1f)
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
    // The runs are rebuilt only when a different array instance is passed, because ByteArray
    // equality is by reference.
    val runs = remember(peaks, bass) { RunLevels(peaks, bass) }
    Canvas(
        modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Palette.surface2)
            .padding(top = 2.dp, bottom = 2.dp + bandGap),
    ) {
        behind?.invoke(this)
        val w = size.width
        val h = size.height
        if (window.span <= 0f || w <= 0f) return@Canvas
        // With start 0.25, span 0.5 and w 400, fraction 0.5 maps to x 200.
        fun wx(frac: Float) = (frac - window.start) / window.span * w
        // Phrase colours in the gap under the strip.
        if (phrases != null && durationMs > 0) phrases.phrases.forEach { phrase ->
            val x0 = wx(phrase.startMs.toFloat() / durationMs).coerceAtLeast(0f)
            val x1 = wx(phrase.endMs.toFloat() / durationMs).coerceAtMost(w)
            // y = h falls inside the bottom padding, so each band fills the bandGap strip under
            // the waveform.
            if (x1 > x0) drawRect(Phrases.colorFor(phrase.kind), Offset(x0, h), Size(x1 - x0, bandGap.toPx()))
        }
        if (grid != null) gridLines(grid, w, 6.dp.toPx(), window, gridEvery).forEach { (x, bar, phrase) ->
            drawLine(Palette.text.copy(alpha = gridAlpha(bar, phrase)), Offset(x, 0f), Offset(x, h), 1.dp.toPx())
        }
        loop?.let {
            val x0 = wx(it.start).coerceAtLeast(0f)
            val x1 = wx(it.endInclusive).coerceAtMost(w)
            if (x1 > x0) drawRect(color.copy(alpha = 0.2f), Offset(x0, 0f), Size(x1 - x0, h))
        }
        loopIn?.let { drawLine(color, Offset(wx(it), 0f), Offset(wx(it), h), 1.dp.toPx()) }
        // The whole track draws the remembered runs; a zoomed window reads the raw peaks.
        val whole = window == WaveWindow.WHOLE && peaksSpan == 1f
        val top = if (whole) runs.roof else peaks
        val low = if (whole) runs.bassRoof else bass
        val mid = h / 2f
        val cols = w.toInt()
        for (c in 0 until cols) {
            val f = window.start + window.span * c / cols
            // The peaks cover only the first peaksSpan of the track, so columns past that give an
            // out-of-range index and are skipped. With 256 runs and w 512, column 256 gives f 0.5
            // and i 128.
            val i = (f / peaksSpan * top.size).toInt()
            if (i !in top.indices) continue
            val x = c.toFloat()
            val tint = if (f <= played) color else color.copy(alpha = 0.45f)
            // The byte is read unsigned, so 255 reaches the full half-height above and below mid.
            val v = (top[i].toInt() and 0xFF) / 255f * mid
            drawLine(tint, Offset(x, mid - v), Offset(x, mid + v), 1f)
            if (low != null && i in low.indices) {
                val b = (low[i].toInt() and 0xFF) / 255f * mid
                drawLine(tint.copy(alpha = 0.6f), Offset(x, mid - b), Offset(x, mid + b), 1f)
            }
        }
        // This is drawn last so the wash covers every layer, and alert 1 gives alpha 0.35.
        if (alert > 0f) drawRect(Color.Red.copy(alpha = 0.35f * alert))
    }
}

// Peaks and the low band downsampled to a fixed number of runs, remembered per track.
private class RunLevels(peaks: ByteArray, bass: ByteArray?) {
    val runs = 256
    val roof = ByteArray(runs)
    val bassRoof = ByteArray(runs)
    init {
        // Downsample each run to its peak so a short spike survives the smaller count.
        for (i in 0 until runs) {
            val a = i * peaks.size / runs
            // With 1000 peaks, run 0 spans indices 0 until 3. With fewer peaks than runs, the
            // floor of a+1 repeats a sample. coerceAtMost comes last, so an empty array gives an
            // empty range and a zero roof.
            val b = ((i + 1) * peaks.size / runs).coerceAtLeast(a + 1).coerceAtMost(peaks.size)
            for (j in a until b) if ((peaks[j].toInt() and 0xFF) > (roof[i].toInt() and 0xFF)) roof[i] = peaks[j]
        }
        // The low band downsamples the same way.
        if (bass != null && bass.size == peaks.size) for (i in 0 until runs) {
            val a = i * bass.size / runs
            val b = ((i + 1) * bass.size / runs).coerceAtLeast(a + 1).coerceAtMost(bass.size)
            for (j in a until b) if ((bass[j].toInt() and 0xFF) > (bassRoof[i].toInt() and 0xFF)) bassRoof[i] = bass[j]
        }
    }
}
