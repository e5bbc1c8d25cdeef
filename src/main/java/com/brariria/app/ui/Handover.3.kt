package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.HandoverStage
import com.brariria.app.session.HandoverStatus

@Composable
private fun Moving(s: HandoverStatus, hostName: String?, ownId: Int?, color: Color, onCancel: (() -> Unit)?) {
    // The target name falls back from the status, then the current host name, then a generic
    // phrase, so the headline is never empty.
    val to = s.toName ?: hostName ?: "the new host"
    val from = s.fromName ?: "the current device"
    val failed = s.stage == HandoverStage.FAILED
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Spacer(Modifier.height(4.dp))
        // The "your" wording is used only when this device is the one giving up the host role.
        val msg = if (failed) to else if (s.fromId == ownId) "Moving your music to $to" else "Moving the music to $to"
        Text(
            msg,
            color = if (failed) Palette.clip else Palette.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
        val note = s.note
        if (note != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                note,
                color = Palette.text3,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(22.dp))
        HostGlyph(color, 64.dp)
        Spacer(Modifier.height(24.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("FROM", color = Palette.text3, fontSize = 10.sp,
                     fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(6.dp))
                Text(from, color = Palette.text, fontSize = 15.sp,
                     fontWeight = FontWeight.Medium,
                     textAlign = TextAlign.Center,
                     overflow = TextOverflow.Ellipsis,
                     softWrap = false,
                     maxLines = 1,
                     modifier = Modifier.fillMaxWidth())
            }
            Text("→", color = Palette.text3, fontSize = 18.sp)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("TO", color = Palette.text3, fontSize = 10.sp,
                     fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
                Spacer(Modifier.height(6.dp))
                Text(to, color = Palette.text, fontSize = 15.sp,
                     fontWeight = FontWeight.Medium,
                     textAlign = TextAlign.Center,
                     overflow = TextOverflow.Ellipsis,
                     softWrap = false,
                     maxLines = 1,
                     modifier = Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.height(26.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            StepDot(true)
            Text("Choosing the host", color = Palette.text, fontSize = 12.sp)
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(horizontal = 12.dp)) {
            Spacer(Modifier.width(5.dp))
            Box(Modifier.width(0.dp).height(22.dp).background(if (failed) Palette.clip else Palette.track))
            Text(if (failed) "Retrying" else "Ready to play", color = Palette.text3, fontSize = 12.sp)
        }
        // Cancel is offered only while the move is still running and a cancel action was supplied.
        if (onCancel != null && !failed) {
            Spacer(Modifier.height(24.dp))
            OutlineButton("Cancel", onCancel)
        }
    }
}

@Composable
private fun StepDot(done: Boolean) {
    Box(Modifier.size(10.dp).background(if (done) Palette.text else Palette.skip, CircleShape))
}

@Composable
private fun OutlineButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, Palette.surface3, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 8.dp),
    ) {
        Text(text, color = Palette.text2, fontSize = 13.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}

/** A "play here" glyph: a white play triangle on a colored circle. */
@Composable
private fun HostGlyph(background: Color = Palette.surface3, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // Inside the Canvas lambda, `size` is still the Dp parameter, because the local parameter
        // wins over DrawScope's own `size`. So `size.toPx() * 0.5f` is the canvas side in pixels.
        // For example, at 64.dp and density 2 the canvas is 64 px and the triangle points are
        // (12.8, 6.4), (60.8, 32) and (12.8, 57.6), pointing right.
        Canvas(Modifier.size(size * 0.5f)) {
            drawPath(Path().apply { // play triangle
                moveTo(size.toPx() * 0.5f * 0.2f, size.toPx() * 0.5f * 0.1f)
                lineTo(size.toPx() * 0.5f * 0.95f, size.toPx() * 0.5f * 0.5f)
                lineTo(size.toPx() * 0.5f * 0.2f, size.toPx() * 0.5f * 0.9f)
                close()
            }, Color.White)
        }
    }
}

@Composable
private fun Percent(progress: Float) {
    // The value is clamped and then truncated, so 0.999 shows "99%" and 1.5 shows "100%". NaN
    // passes through coerceIn and converts to 0, giving "0%".
    Text(
        "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
        color = Palette.text2, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
    )
}

@Composable
fun HostCard(
    hostName: String?,
    candidates: List<HostCandidate>,
    status: HandoverStatus?,
    ownId: Int?,
    color: (Int) -> Color,
    onMove: (Int) -> Unit,
    onCancel: (() -> Unit)?,
    onRetry: (() -> Unit)?,
) {
    val open = remember { mutableStateOf(false) }
    /** Selection in the picker, committed by the Move button. Null = nothing
     * picked yet (the button is disabled instead of defaulting to a card). */
    val picked = remember { mutableStateOf<Int?>(null) }
    SectionTitle("Host")
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.surface2)
            .padding(16.dp),
    ) {
        // A failed status falls through to the normal host view, which adds the retry row below
        // the host controls.
        if (status != null && status.stage != HandoverStage.FAILED) {
            // A move in progress closes the picker.
            LaunchedEffect(Unit) { open.value = false; picked.value = null }
            Moving(status, hostName, ownId, color(status.to), onCancel)
        } else {
            // The current host and its controls.
            Row(verticalAlignment = Alignment.CenterVertically) {
                HostGlyph(size = 28.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        hostName ?: "This PC",
                        color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    Text("Plays the music", color = Palette.text3, fontSize = 12.sp)
                }
                if (open.value) {
                    Text(
                        "Close",
                        color = Palette.text2, fontSize = 14.sp,
                        modifier = Modifier.clickable { open.value = false; picked.value = null }.padding(8.dp),
                    )
                } else if (candidates.any { it.canHost }) {
                    // Opening always starts with nothing picked.
                    OutlineButton("Move") { open.value = true; picked.value = null }
                }
            }
            // In this branch the status is either null or FAILED.
            if (status?.stage == HandoverStage.FAILED) {
                Gap(12)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("The host didn't move", color = Palette.clip, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        status.note?.let { Text(it, color = Palette.text3, fontSize = 12.sp) }
                    }
                    // Without a retry action, only the failure message is shown.
                    if (onRetry != null) OutlineButton("Try again", onRetry)
                }
            }
            if (open.value) {
                Gap(16)
                Text("Which device should play the music?", color = Palette.text3, fontSize = 12.sp)
                Gap(8)
                // Tapping a row only selects it; the button below commits the move.
                val target = candidates.firstOrNull { it.id == picked.value && it.canHost }
                for (c in candidates) {
                    // The identity check marks only the first matching candidate, so duplicate ids
                    // never show two selected rows.
                    CandidateRow(c, c === target, color(c.id)) {
                        // Tapping the selected row again clears the selection.
                        picked.value = if (picked.value == c.id) null else c.id
                    }
                }
                Gap(14)
                Text(
                    if (target == null) "Pick a device" else "Move host to ${target.name}",
                    color = if (target == null) Palette.text3 else Palette.onAccent,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(if (target == null) Palette.surface3 else Palette.text)
                        .then(if (target == null) Modifier else Modifier.clickable {
                            onMove(target.id)
                            // The picker closes after the move is handed off. The card then shows
                            // Moving once a non-failed status arrives.
                            open.value = false; picked.value = null
                        })
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                )
                Gap(8)
                Text(
                    "The music keeps playing.",
                    color = Palette.text3, fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
