package com.brariria.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Draws the loop glyph: two arcs with an arrowhead at the end of each.
private fun DrawScope.drawLoopGlyph(tint: Color) {
    val stroke = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round)
    val radius = size.minDimension * 0.34f
    val c = Offset(size.width / 2f, size.height / 2f)
    // Two open arcs forming a loose circle, with gaps at the left and right sides.
    drawArc(tint, startAngle = 200f, sweepAngle = 130f, useCenter = false,
        topLeft = Offset(c.x - radius, c.y - radius), size = Size(radius * 2, radius * 2), style = stroke)
    drawArc(tint, startAngle = 20f, sweepAngle = 130f, useCenter = false,
        topLeft = Offset(c.x - radius, c.y - radius), size = Size(radius * 2, radius * 2), style = stroke)
    // Small arrowhead at each arc end, pointing tangent to the loop.
    for (deg in listOf(330.0, 150.0)) {
        val rad = Math.toRadians(deg)
        val tip = Offset(c.x + radius * cos(rad).toFloat(), c.y + radius * sin(rad).toFloat())
        // Adding 90° gives the direction of increasing angle, which is drawArc's sweep direction
        // with y pointing down; stepping back along it makes each head point onward.
        val tangent = Math.toRadians(deg + 90)
        val t = Offset(cos(tangent).toFloat(), sin(tangent).toFloat())
        val perp = Offset(cos(rad).toFloat(), sin(rad).toFloat())
        // The outer wing reaches 1.4 × radius, about 0.48 of the smaller side from the centre, so
        // heads stay inside, stroke width aside.
        val wing = radius * 0.4f
        val back = radius * 0.55f
        drawLine(tint, tip, tip + t * -back + perp * wing, strokeWidth = 1.8.dp.toPx(), cap = StrokeCap.Round)
        drawLine(tint, tip, tip + t * -back - perp * wing, strokeWidth = 1.8.dp.toPx(), cap = StrokeCap.Round)
    }
}

private fun setZoomDescription(description: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = description
}
