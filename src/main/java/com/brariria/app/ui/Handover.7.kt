package com.brariria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// A centre dot with two rings of arcs radiating to the right and to the left.
private fun DrawScope.drawHostGlyph(color: Color) {
    // Sizes scale from a twelfth of the width: the outer ring reaches 5.4u plus half its 1.1u
    // stroke, 5.95u, just inside the 6u half-width.
    val u = size.width / 12f
    val center = Offset(size.width / 2f, size.height / 2f)
    drawCircle(color = color, radius = 1.6f * u, center = center)
    val stroke = Stroke(width = 1.1f * u, cap = StrokeCap.Round)
    for (r in listOf(3.6f, 5.4f)) {
        val tl = Offset(center.x - r * u, center.y - r * u)
        val sz = Size(2f * r * u, 2f * r * u)
        // 80° sweeps centred on 0° and 180° give the right and left arcs.
        drawArc(color, -40f, 80f, false, topLeft = tl, size = sz, style = stroke)
        drawArc(color, 140f, 80f, false, topLeft = tl, size = sz, style = stroke)
    }
}

private fun pickCandidate(c: HostCandidate, picked: MutableState<Int?>) {
    picked.value = c.id
}

private fun moveCandidate(onMove: (Int) -> Unit, to: HostCandidate, picking: MutableState<Boolean>, picked: MutableState<Int?>) {
    // Both states are cleared before onMove runs, so the callback sees picking already ended.
    picking.value = false
    picked.value = null
    onMove(to.id)
}
