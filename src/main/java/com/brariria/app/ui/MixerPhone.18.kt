/*
 * Draws an outline headphone icon on a Canvas, laid out on a 24-unit square grid that is scaled to
 * the canvas width.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

// ─── ICÔNE OUTLINE ───────────────────────────────────────────────────────────
@Composable
private fun HeadphoneGlyph(color: Color, modifier: Modifier = Modifier) {
    // The canvas gets its size only from the passed modifier, so with the default Modifier it may
    // measure zero and nothing shows.
    Canvas(modifier) {
        // Height is not used, so a 48px-wide canvas gives s = 2 and shapes reach y = 40px, which
        // needs enough height to fit.
        val s = size.width / 24f
        // Arceau + écouteurs, en traits plats.
        drawArc(color, startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = androidx.compose.ui.geometry.Offset(4f * s, 4f * s),
            size = androidx.compose.ui.geometry.Size(16f * s, 16f * s),
            style = Stroke(width = 1.9f * s, cap = StrokeCap.Round))
        // Each stem starts at an arc end, (4, 12) or (20, 12), and runs down into its cup, which
        // begins at y = 13.
        drawLine(color, androidx.compose.ui.geometry.Offset(4f * s, 12f * s),
            androidx.compose.ui.geometry.Offset(4f * s, 16f * s),
            strokeWidth = 1.9f * s, cap = StrokeCap.Round)
        drawLine(color, androidx.compose.ui.geometry.Offset(20f * s, 12f * s),
            androidx.compose.ui.geometry.Offset(20f * s, 16f * s),
            strokeWidth = 1.9f * s, cap = StrokeCap.Round)
        // The left cup spans x 3 to 8 and y 13 to 20.
        drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(3f * s, 13f * s),
            size = androidx.compose.ui.geometry.Size(5f * s, 7f * s),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * s),
            style = Stroke(width = 1.9f * s, cap = StrokeCap.Round))
        // The right cup spans x 16 to 21, mirroring the left cup about x = 12.
        drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(16f * s, 13f * s),
            size = androidx.compose.ui.geometry.Size(5f * s, 7f * s),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * s),
            style = Stroke(width = 1.9f * s, cap = StrokeCap.Round))
    }
}
