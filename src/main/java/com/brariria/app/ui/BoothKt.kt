package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless toggle: a tap reports the opposite of paused, and the caller must pass the new value
 * back for the look to change.
 */
@Composable
private fun PauseButton(paused: Boolean, onPause: (Boolean) -> Unit) {
    val on = paused
    // One shape feeds both clip and border so the outline follows the same rounded corners.
    val shape = RoundedCornerShape(7.dp)
    val bg = if (on) Palette.cue else Palette.surface2
    val border = if (on) Palette.cue else Palette.line
    val ink = if (on) Palette.onAccent else Palette.text
    Row(
        Modifier.height(30.dp).clip(shape).background(bg).border(1.dp, border, shape)
            .selectable(on) { onPause(!on) }.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play triangle while paused, two pause bars otherwise.
        Canvas(Modifier.size(10.dp)) {
            // Coordinates are pixels in the canvas, not dp; the bars span x 1–4 and 6–9, leaving a
            // 2-pixel gap.
            if (on) Path().apply { moveTo(2f, 1f); lineTo(9f, 5f); lineTo(2f, 9f); close() }
                .also { drawPath(it, ink) }
            else repeat(2) { i -> drawRoundRect(ink, Offset(1f + 5f * i, 1f), Size(3f, 8f), CornerRadius(1f)) }
        }
        Text(
            if (on) "Resume" else "Pause", color = ink, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = sora,
        )
    }
}
