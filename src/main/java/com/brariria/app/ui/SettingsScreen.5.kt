package com.brariria.app.ui

import android.graphics.Paint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageStops
import kotlin.math.abs

private fun StorageSlider(
    // A gb value not among the stops gives an index outside the list; the drawing below maps index
    // <= 0 to the left end and uses 0 for the label then.

        val i = stops.indices.minByOrNull { abs(f2x(it, stops) - f) } ?: return

    ) {
        val w = size.width
        val base = 12.dp.toPx() // encaixe da pastilha: NÃO corta no canto
        val cy = size.height / 2
        val bar = 2.dp.toPx()
        val tick = 16.dp.toPx()
        // The end stops are pinned to exactly 0 and 1 so the pill reaches both ends of the track.
        val fx = if (index <= 0) 0f else if (index >= stops.lastIndex) 1f else f2x(index, stops)
        val px = base + fx * (w - 2 * base)
        // O trilho inteiro, claro.
        drawRoundRect(
            Ink.copy(alpha = 0.25f),
            Offset(base, cy - bar / 2),
            Size(w - 2 * base, bar),
        )
        // O trecho até a escolha, ESCURO.
        drawRoundRect(Ink, Offset(base, cy - bar / 2), Size(px - base, bar))
        // Um tick por etapa.
        for (i in stops.indices) {
            val f = if (i == 0) 0f else if (i == stops.lastIndex) 1f else f2x(i, stops)
            val x = base + f * (w - 2 * base)
            drawRoundRect(
                Ink.copy(alpha = 0.25f),
                Offset(x - 1, cy - tick / 2),
                Size(2f, tick),
            )
        }
        // A pastilha anda na régua INTEIRA (base → w−base).
        drawRoundRect(Ink, Offset(px - base, cy - tick / 2), Size(base * 2, tick))
        // A etiqueta da escolha, centrada na pastilha.
        drawContext.canvas.nativeCanvas.apply {
            val pen = Paint().apply {
                isAntiAlias = true
                textSize = 9.sp.toPx()
                textAlign = Paint.Align.CENTER
                color = Ink.toArgb()
                typeface = jetbrainsMono(FontWeight.Bold)
            }
            // Nas margens a etiqueta fica em ink; no meio, em accent-pen.
            val edge = index <= 0 || index >= stops.lastIndex
            pen.color = (if (edge) Ink else AccentPen).toArgb()
            drawText(StorageStops.label(storage, stops.getOrElse(index) { 0 }), px, cy + 3f, pen)
        }
    }
}

private fun ScaleLabels(stops: List<Int>) {
    BoxWithConstraints(Modifier.fillMaxWidth().height(22.dp)) {
        val base = 12.dp
        val w = maxWidth
        shown.forEach { m ->
            // Cada etiqueta SOB a sua pastilha (igual aos ticks da barra).
            val x = if (m == 0) base else base + (w - base * 2) * f2x(stops.indexOf(m), stops)
            // Shifts left by one radius so the label, 2 × base wide, is centred under x.
            Box(Modifier.offset { IntOffset((x - base).roundToPx(), 4) }) {
                Text(
                    when (m) {
                        0 -> "0"; 1 -> "1GB"; 1000 -> "1TB"
                        else -> "${"%.1f".format(m / StorageStops.GB_PER_EURO)}€"
                    },
                    style = TextStyle(
                        fontFamily = JetBrainsMono,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
                    color = if (m == 0) Ink.copy(alpha = 0.7f) else AccentPen.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    modifier = Modifier.requiredWidth(base * 2),
                )
            }
        }
    }
}
