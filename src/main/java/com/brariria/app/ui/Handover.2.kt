package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.session.HandoverStage
import com.brariria.app.session.HandoverStatus

/**
 * The handover strip: a status line, a progress bar,
 * and an outline action when there's something to do.
 */
@Composable
fun HandoverStrip(
    status: HandoverStatus,
    ownId: Int?,
    color: Color,
    onCancel: (() -> Unit)?,
    onRetry: (() -> Unit)? = null,
) {
    // A null ownId never counts as the destination, so an unknown own id can't make the title read
    // as this host receiving.
    val here = ownId != null && status.to == ownId
    val tint = moveTint(status, color)
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp, top = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HostGlyph(tint, 18.dp)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the text all width left after the glyph and action, so a long title
            // ellipsizes instead of pushing the button off.
            Column(Modifier.weight(1f)) {
                Text(
                    moveTitle(status, here),
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A note is shown only for a failure and ignored in other stages.
                if (status.stage == HandoverStage.FAILED) {
                    status.note?.let {
                        Text(it, color = Palette.clip, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            when {
                // Cancel is offered only while preparing.
                onCancel != null && status.stage == HandoverStage.PREPARING ->
                    OutlineButton("Cancel", onCancel)
                // Retry is offered after a failure.
                onRetry != null && status.stage == HandoverStage.FAILED ->
                    OutlineButton("Try again", onRetry)
                // The branches are checked in order, so while preparing, Cancel takes the slot
                // whenever onCancel is given, and the percentage shows only when it is null.
                status.stage == HandoverStage.PREPARING ->
                    Percent(status.progress)
                else -> {}
            }
        }
        // Other stages show no bar and no gap above it.
        if (status.stage == HandoverStage.PREPARING || status.stage == HandoverStage.MOVING) {
            Gap(8)
            // While moving, the bar is shown full; while preparing, it follows the progress.
            val progress = if (status.stage == HandoverStage.MOVING) 1f else status.progress
            MoveBar(progress, tint, 4.dp)
        }
    }
}
