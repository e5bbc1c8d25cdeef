package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// ─── CROSSFADER ──────────────────────────────────────────────────────────────
// Rail, repère central et poignée ; shown va de -1 (gauche) à 1 (droite).
private fun drawCrossfaderMarks(shown: Float, canvas: DrawScope) {
    val pad = with(canvas) { 16.dp.toPx() }
    // Inset by half the handle width (pad), so at -1 or 1 the handle still sits fully inside the
    // canvas.
    val left = pad / 2
    val right = canvas.size.width - pad / 2
    val cy = canvas.size.height / 2
    canvas.drawLine(Palette.line, Offset(left, cy), Offset(right, cy),
        strokeWidth = with(canvas) { 4.dp.toPx() }, cap = StrokeCap.Round)
    val centerX = canvas.size.width / 2
    // Centre tick sits just above the rail, from 14 dp to 9 dp over it, and marks shown = 0.
    canvas.drawLine(Palette.text3, Offset(centerX, cy - with(canvas) { 14.dp.toPx() }),
        Offset(centerX, cy - with(canvas) { 9.dp.toPx() }), strokeWidth = with(canvas) { 1.5.dp.toPx() }, cap = StrokeCap.Butt)
    // Maps shown linearly onto the rail: -1 gives left, 0 the centre, 1 right. For example, with
    // left 24 px, right 276 px and shown 0.5, x = 24 + 252 × 0.75 = 213 px.
    val x = left + (right - left) * ((shown + 1f) / 2f)
    canvas.drawRoundRect(
        color = Palette.text,
        topLeft = Offset(x - pad / 2, cy - with(canvas) { 18.dp.toPx() }),
        size = androidx.compose.ui.geometry.Size(pad, with(canvas) { 36.dp.toPx() }),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(with(canvas) { 4.dp.toPx() }),
    )
    // Drawn after the handle so the grip line lies on top of it.
    canvas.drawLine(Palette.ground, Offset(x, cy - with(canvas) { 12.dp.toPx() }), Offset(x, cy + with(canvas) { 12.dp.toPx() }),
        strokeWidth = with(canvas) { 2.dp.toPx() }, cap = StrokeCap.Butt)
}

// ─── ICÔNE OUTLINE ───────────────────────────────────────────────────────────
@Composable
private fun HeadphoneGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Coordinates use a 24-unit grid scaled by width only, so the icon expects a square
        // canvas.
        val s = size.width / 24f
        // Arceau + écouteurs, en traits plats.
        drawArc(color, startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(4f * s, 4f * s),
            size = androidx.compose.ui.geometry.Size(16f * s, 16f * s),
            style = Stroke(width = 1.9f * s, cap = StrokeCap.Round))
        // Stems start at the arc ends (x 4 and 20, y 12) and run down into the cups.
        drawLine(color, androidx.compose.ui.geometry.Offset(4f * s, 12f * s),
            androidx.compose.ui.geometry.Offset(4f * s, 16f * s),
            strokeWidth = 1.9f * s, cap = StrokeCap.Round)
        drawLine(color, androidx.compose.ui.geometry.Offset(20f * s, 12f * s),
            androidx.compose.ui.geometry.Offset(20f * s, 16f * s),
            strokeWidth = 1.9f * s, cap = StrokeCap.Round)
        drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(3f * s, 13f * s),
            size = androidx.compose.ui.geometry.Size(5f * s, 7f * s),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * s),
            style = Stroke(width = 1.9f * s, cap = StrokeCap.Round))
        drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(16f * s, 13f * s),
            size = androidx.compose.ui.geometry.Size(5f * s, 7f * s),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * s),
            style = Stroke(width = 1.9f * s, cap = StrokeCap.Round))
    }
}
