package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageUse

private val stemsColor = Palette.beatFx

/** Draw the storage slider: the fillable 0–85% track, the 88–100% end zone, the tracks/stems
 *  fill and the knob at the cap. */
private fun DrawScope.drawStorageSlider(index: Int, stops: List<Int>, storage: StorageUse) {
    // r is both the knob radius and the side inset, so a knob at 0% or 100% stays inside the
    // canvas. The labels assume this is 12dp.
    val r = 12.dp.toPx()
    val y = size.height / 2
    val x0 = r
    val w = size.width - 2 * r
    val t = 8.dp.toPx()
    val cr = CornerRadius(t / 2)
    val mainEnd = x0 + w * 0.85f        // 85% — fill / cap inside here
    val endStart = x0 + w * 0.88f       // 88% — end zone starts here
    val unlimited = index == stops.lastIndex
    val tint = Palette.playlist.copy(alpha = 0.30f)   // tint for the capped area and the ∞ end zone

    // main track background (0–85%), then the end zone (88–100%), tinted when ∞
    drawRoundRect(Palette.surface3, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size(mainEnd - x0 + t, t), cornerRadius = cr)
    drawRoundRect(if (unlimited) tint else Palette.surface3, topLeft = Offset(endStart, y - t / 2), size = Size(x0 + w - endStart + t / 2, t), cornerRadius = cr)
    val lim = x0 + w * stopAt(index, stops.size)    // x position of the selected cap
    // tint up to the cap, or to the 85% end when ∞
    drawRoundRect(tint, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size((if (unlimited) mainEnd else lim) - x0 + t / 2, t), cornerRadius = cr)
    val ut = x0 + w * bytesAt(stops, storage.tracks)   // end of the tracks fill
    val us = x0 + w * bytesAt(stops, storage.total)   // total (tracks+stems)
    // fill clamps at the cap (the 85% end when ∞)
    val cap = if (unlimited) mainEnd else lim
    // Every fill starts t/2 left of x0 for its rounded end, so zero usage would still draw a stub;
    // these guards skip it.
    if (storage.total > 0L) {
        // Stems are drawn up to the total first, then tracks are painted over them. The stems
        // colour therefore shows only between the tracks end and the total. Swapping the order
        // would hide the tracks fill.
        drawRoundRect(stemsColor, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size(minOf(us, cap) - x0 + t / 2, t), cornerRadius = cr)
        if (storage.tracks > 0L) drawRoundRect(Palette.playlist, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size(minOf(ut, cap) - x0 + t / 2, t), cornerRadius = cr)
    }
    // usage beyond the cap is flagged in the clip colour
    if (!unlimited && us > lim) drawRoundRect(Palette.clip, topLeft = Offset(lim, y - t / 2), size = Size(us - lim + t / 2, t), cornerRadius = cr)
    // knob at the cap
    drawCircle(Palette.text, r, Offset(lim, y))
}

// Content of ScaleLabels(): each value is centered over its tick; "∞" is drawn larger and
// shifted up a little.
@Composable
private fun BoxWithConstraintsScope.ScaleLabelsContent(
    shown: List<Int>,
    stops: List<Int>
) {
    val w = maxWidth - 24.dp // the slider track is inset 12dp on each side; tick centers match it
    shown.forEach { m ->
        val unlimited = m == 0
        // Each shown value must be in stops for indexOf to find its tick.
        val x = 12.dp + w * stopAt(stops.indexOf(m), stops.size)
        // The 36dp-wide label is shifted left by half its width so its centre sits on the tick.
        Text(
            if (unlimited) "∞" else "$m",
            Modifier
                .offset(x = x - 18.dp, y = if (unlimited) (-4).dp else 0.dp)
                .width(36.dp),
            color = Palette.text2,
            fontSize = if (unlimited) 18.sp else 12.sp,
            fontFamily = if (unlimited) null else FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}
