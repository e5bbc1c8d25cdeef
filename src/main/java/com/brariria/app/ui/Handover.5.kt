package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.session.HandoverStage
import com.brariria.app.session.HandoverStatus

@Composable
private fun Moving(
    status: HandoverStatus,
    hostName: String?,
    ownId: Int?,
    color: Color,
    onCancel: (() -> Unit)?,
) {
    // "here" is false whenever ownId is null, so an unknown own id always shows the destination by
    // name.
    val here = ownId != null && status.to == ownId
    val tint = moveTint(status, color)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text =
                if (status.stage == HandoverStage.DONE) moveTitle(status, here)
                else if (here) "Moving here" else "Moving to ${status.name}",
            color = Palette.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Cancel is offered only while PREPARING and only when a handler is given.
        if (onCancel != null && status.stage == HandoverStage.PREPARING) {
            OutlineButton("Cancel", onCancel)
        }
    }

    Gap(16)

    Row(verticalAlignment = Alignment.CenterVertically) {
        End(hostName ?: "This PC", Palette.text2, lit = false)

        // Progress bar between the two hosts.
        Box(modifier = Modifier.weight(1f).padding(horizontal = 10.dp).padding(bottom = 18.dp)) {
            // Real progress is shown only while PREPARING. Later stages draw a full bar.
            MoveBar(
                progress = if (status.stage == HandoverStage.PREPARING) status.progress else 1f,
                color = tint,
                height = 8.dp,
            )
        }

        End(if (here) "This PC" else status.name, tint, lit = true)
    }

    Gap(4)

    val note = status.note ?: if (status.stage == HandoverStage.PREPARING) "Getting the tracks ready" else null
    // Once DONE, the note is never shown, even if status.note is set. The title carries the
    // outcome instead.
    if (note != null && status.stage != HandoverStage.DONE) {
        // The percentage is clamped and then truncated, so 0.456 shows "45%" and 1.3 shows "100%".
        val text = if (status.stage == HandoverStage.PREPARING)
            "$note · ${(status.progress.coerceIn(0f, 1f) * 100).toInt()}%"
        else note
        Text(
            text = text,
            color = Palette.text3,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun moveTitle(status: HandoverStatus, here: Boolean): String {
    // Failure overrides every other title, whichever side this PC is on.
    if (!status.ok) return "Couldn't hand over"
    return when {
        // With no fromId, arriving here has no source to name.
        here && status.fromId == null -> "Here now"
        here -> "Arrived from ${status.from}"
        else -> "Handed over to ${status.name}"
    }
}

/**
 * Order matters. A failed handover keeps the warn tint even at DONE, and only a successful DONE
 * gets the live tint.
 */
private fun moveTint(status: HandoverStatus, color: Color): Color = when {
    !status.ok -> Pulse.current.warn
    status.stage == HandoverStage.DONE -> Pulse.current.live
    status.stage == HandoverStage.FINISHING -> Palette.text2
    else -> color
}

@Composable
private fun End(name: String, color: Color, lit: Boolean) {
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
                // The icon is drawn turned a quarter turn counter-clockwise about its center.
                withTransform({ rotate(-90f, pivot = center) }) { drawPower(Color.Black, 2.3f) }
            } else Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.text3))
        }
        Gap(8)
        Text(
            text = name,
            color = if (lit) Palette.text else Palette.text2,
            fontSize = 12.sp,
            fontWeight = if (lit) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
