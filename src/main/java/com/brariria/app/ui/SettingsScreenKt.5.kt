/*
 * Draws two small icons on a Compose Canvas, a gear and a back chevron, with every coordinate and
 * stroke width scaled from the canvas width so the shapes follow the dp size.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// A classic gear: 8 teeth around a ring, with a smaller ring at the hub.
@Composable
fun GearGlyph(color: Color = Palette.text) {
    Canvas(Modifier.size(18.dp)) {
        val c = Offset(size.width / 2, size.height / 2)
        val r = size.width * 0.30f
        val teeth = size.width * 0.13f
        for (i in 0 until 8) {
            // Spaces the eight teeth 45 degrees apart; for i = 2, a = π/2 gives dy = 1, a tooth
            // pointing straight down, since Canvas y grows downward.
            val a = 2 * Math.PI * i / 8
            val dx = cos(a).toFloat()
            val dy = sin(a).toFloat()
            // Each tooth runs from radius r out to r + teeth, 0.30 to 0.43 of the width, so it
            // stays inside the 0.5 half-width.
            drawLine(color, c + Offset(dx, dy) * r, c + Offset(dx, dy) * (r + teeth), size.width * 0.14f, StrokeCap.Butt)
        }
        drawCircle(color, r, c, style = Stroke(size.width * 0.11f))
        drawCircle(color, r * 0.38f, c, style = Stroke(size.width * 0.09f))
    }
}

private fun BackGlyph() {
    Canvas(Modifier.size(11.dp)) {
        // Both strokes meet at (0.32, 0.5) of the width to form a left chevron; y also uses
        // size.width, which relies on the square 11.dp canvas.
        drawLine(Palette.text, Offset(size.width * 0.62f, size.width * 0.2f), Offset(size.width * 0.32f, size.width * 0.5f), size.width * 0.09f, StrokeCap.Round)
        drawLine(Palette.text, Offset(size.width * 0.32f, size.width * 0.5f), Offset(size.width * 0.62f, size.width * 0.8f), size.width * 0.09f, StrokeCap.Round)
    }
}
