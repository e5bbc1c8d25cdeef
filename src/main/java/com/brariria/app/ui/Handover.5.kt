/*
 * Builds the headline, tint and endpoint marker for a handover. moveTitle and moveTint read the
 * same HandoverStatus, with a failed status overriding every other case. End draws one side as a
 * circle that grows and holds a rotated power glyph when lit, or shrinks to a small dot when not.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.session.HandoverStage
import com.brariria.app.session.HandoverStatus

private fun moveTitle(status: HandoverStatus, here: Boolean): String {
    // Failure is checked first, so a failed handover never shows a source or target name.
    if (!status.ok) return "Couldn't hand over"
    return when {
        // On the receiving side, a null fromId means there is no source to name; for example,
        // here=true with fromId=null gives "Here now".
        here && status.fromId == null -> "Here now"
        here -> "Arrived from ${status.from}"
        else -> "Handed over to ${status.name}"
    }
}

private fun moveTint(status: HandoverStatus, color: Color): Color = when {
    // The cases are checked in order, so a failed status stays warn even at DONE. The passed color
    // is used only for other stages.
    !status.ok -> Pulse.current.warn
    status.stage == HandoverStage.DONE -> Pulse.current.live
    status.stage == HandoverStage.FINISHING -> Palette.text2
    else -> color
}

@Composable
private fun End(name: String, color: Color, lit: Boolean) {
    // The fixed 82.dp width keeps the label column steady while the circle switches between 46.dp
    // and 36.dp.
    Column(modifier = Modifier.width(82.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(if (lit) 46.dp else 36.dp)
                .clip(CircleShape)
                .background(if (lit) color else Palette.panel2)
                .border(1.dp, if (lit) color else Palette.line2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (lit) Canvas(Modifier.size(22.dp)) {
                // The glyph is turned a quarter turn counter-clockwise about the canvas center.
                withTransform({ rotate(-90f, pivot = center) }) { drawPower(Color.Black, 2.3f) }
            } else Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.text3))
        }
        Gap(8)
        Text(
            text = name,
            color = if (lit) Palette.text else Palette.text2,
            fontSize = 12.sp,
            fontWeight = if (lit) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
