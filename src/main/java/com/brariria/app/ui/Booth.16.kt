package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable private fun ToolPopoverBody(width: Dp, content: @Composable () -> Unit) {
    // Shadow precedes clip so the clip doesn't cut it off; padding comes last so it only insets
    // the content.
    Column(Modifier.width(width).heightIn(max = 480.dp)
        .shadow(12.dp, RoundedCornerShape(12.dp)).clip(RoundedCornerShape(12.dp))
        .background(Palette.surface1).border(1.dp, Palette.line, RoundedCornerShape(12.dp))
        .padding(top = 16.dp)) { content() }
}

private fun DrawScope.drawMasterMeter(m: Meters) {
    // Reading the frame ties this drawing to meter updates.
    m.frame
    val w = size.width; val meterH = 5.dp.toPx(); val gap = 1.5.dp.toPx()
    drawMeter(m.needles[2], Palette.mixer, Offset.Zero, Size(w, meterH), false, gap)
    // Needle 3 sits flush with the bottom edge, mirroring needle 2 at the top.
    drawMeter(m.needles[3], Palette.mixer, Offset(0f, size.height - meterH), Size(w, meterH), false, gap)
}

private fun DrawScope.drawPauseIcon(paused: Boolean, ink: Color) {
    val w = size.width; val h = size.height
    if (paused) {
        val tri = Path().apply { moveTo(w * 0.1f, 0f); lineTo(w, h / 2f); lineTo(w * 0.1f, h); close() }
        drawPath(tri, ink)
    } else {
        // Bars span 0.1–0.4 and 0.6–0.9 of the width, leaving a 0.2 gap.
        drawRect(ink, topLeft = Offset(w * 0.1f, 0f), size = Size(w * 0.3f, h))
        drawRect(ink, topLeft = Offset(w * 0.6f, 0f), size = Size(w * 0.3f, h))
    }
}

private fun ContentDrawScope.drawFadeEnd() {
    drawContent(); val fade = 32.dp.toPx()
    // DstIn keeps what drawContent drew, scaled by the gradient's alpha: opaque until 32dp from
    // the right edge, fading to transparent there. Content must be drawn first or there is nothing
    // to mask.
    drawRect(Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - fade, size.width), blendMode = BlendMode.DstIn)
}
