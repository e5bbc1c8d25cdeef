package com.brariria.app.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageStops
import com.brariria.app.library.StorageUse
import kotlin.math.abs

@Composable
private fun StorageSlider(
    stops: List<Int>,
    gb: Int,
    storage: StorageUse,
    onMove: (Int) -> Unit,
    onSet: (Int) -> Unit,
) {
    // Régua de etapas (`StorageStops`) desenhada num Canvas: trilho, o trecho
    // até a escolha em ink, ticks e a pastilha com a etiqueta.
    val haptics = LocalHapticFeedback.current
    // A gb value not among the stops gives an index outside the list; the drawing below maps index
    // <= 0 to the left end and uses 0 for the label then.
    val index = StorageStops.indexOf(stops, gb)
    // rememberUpdatedState: os handlers dos gestos — instalados uma vez —
    // devem SEMPRE ver a etapa/escritor CORRENTES.
    val latest = rememberUpdatedState(index)
    // Arrasto = PREVIEW: só a etiqueta segue; a escolha é gravada UMA vez, no
    // soltar. O toque grava direto.
    val move = rememberUpdatedState(onMove)
    val commit = rememberUpdatedState(onSet)
    // Holds the stop picked by the current gesture, or -1 when none is pending. An array keeps the
    // value across recompositions without causing one.
    val picked = remember { intArrayOf(-1) }

    // Dedo/clique → a etapa mais próxima vira a escolha (PREVIEW: só a
    // etiqueta segue; a gravação fica para o soltar).
    fun pick(x: Float, width: Float, radius: Float) {
        // Maps the finger to 0..1 along the track between the two pill radii. With width 300 and
        // radius 30, x = 165 gives (165 - 30) / 240 = 0.5625.
        val f = ((x - radius) / (width - 2 * radius)).coerceIn(0f, 1f)
        // An empty stop list gives no nearest stop, so nothing is previewed.
        val i = stops.indices.minByOrNull { abs(f2x(it, stops) - f) } ?: return
        // Compares against the pending pick during a gesture, else the saved stop, so haptics and
        // preview fire only when the nearest stop changes.
        val current = if (picked[0] >= 0) picked[0] else latest.value
        picked[0] = i
        if (i != current) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            move.value(stops[i])
        }
    }

    // Commits at most once per gesture and clears the pending pick, so a later end or cancel
    // without a new pick writes nothing.
    val release = {
        if (picked[0] >= 0) {
            commit.value(stops[picked[0]])
            picked[0] = -1
        }
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(48.dp) // alvo de toque amplo
            .pointerInput(stops) {
                detectTapGestures {
                    pick(it.x, size.width.toFloat(), 12.dp.toPx())
                    release() // toque solto = escolhido na hora
                }
            }
            .pointerInput(stops) {
                detectHorizontalDragGestures(onDragEnd = release, onDragCancel = release) { ch, _ ->
                    pick(ch.position.x, size.width.toFloat(), 12.dp.toPx())
                }
            },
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

@Composable
private fun ScaleLabels(stops: List<Int>) {
    // 0 is appended last, so the thinning below always keeps it even though it is drawn at the
    // left end.
    val marks = listOf(1, 5, 10, 25, 50, 100, 250, 500, 1000).filter { it in stops } + 0
    // Com mais de 7 marcas fica só a primeira, a última e uma sim, uma não.
    val shown = if (marks.size > 7) {
        // With all nine marks plus 0 (ten in all), indices 0, 2, 4, 6, 8 and 9 remain: 1, 10, 50,
        // 250, 1000 and 0.
        marks.filterIndexed { i, _ -> i == 0 || i == marks.lastIndex || i % 2 == 0 }
    } else {
        marks
    }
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
