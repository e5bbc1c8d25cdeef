/*
 * Renders the host-handover UI in Jetpack Compose: a compact strip that reports a move, and a
 * larger card that either shows a move under way or lets the user pick a device and commit a move.
 * Both read a HandoverStatus whose stage picks the title, the tint, how full the bar is and which
 * action is offered. Progress is clamped to 0..1 before it is drawn or printed, and the bar
 * animates toward each new value. The card keeps two remembered values, whether the picker is open
 * and which candidate id is picked, and clears both when a move is committed, when the picker is
 * closed or reopened, and when the in-flight view appears. Actions leave only through the onMove,
 * onCancel and onRetry callbacks; nothing here changes the status itself.
 */
package com.brariria.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.HandoverStage
import com.brariria.app.session.HandoverStatus
import com.brariria.link.Role
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Host-handover widgets: the glyph, the progress bar, the outlined button,
// and the helpers that pick the title and tint.

private const val THIS_DEVICE = "This PC"
/**
 * Duration of the bar's tween toward a new progress, so a jump from 0.2 to 0.6 slides over 900 ms
 * instead of snapping.
 */
private const val BAR_MS = 900

/// Color of the given role, or the text color when there is no role.
fun moveColor(role: Role?): Color = role?.let { Palette.role(it) } ?: Palette.text

/// The little mark that labels the host device.
@Composable
fun HostGlyph(color: Color = Palette.text, size: Dp = 22.dp) {
    // The glyph is drawn relative to the canvas width, and the canvas is square because size sets
    // both sides.
    Canvas(Modifier.size(size)) { drawHostGlyph(color) }
}

@Composable
private fun MoveBar(progress: Float, color: Color, height: Dp) {
    // The target is clamped so an out-of-range progress such as 1.3 fills the track exactly and
    // -0.1 leaves it empty; shown starts at the first value and then eases toward each later
    // target.
    val shown by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(BAR_MS),
        label = "move"
    )
    // The track is a full-width pill: a corner radius of half the height gives round ends at any
    // height.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(Palette.surface3)
    ) {
        // The fill takes the animated fraction of the track width, e.g. 0.4 gives 40%, and uses
        // the same clip so its ends match the track.
        Box(
            Modifier
                .fillMaxWidth(shown)
                .height(height)
                .clip(RoundedCornerShape(height / 2))
                .background(color)
        )
    }
}

@Composable
private fun OutlineButton(text: String, onClick: () -> Unit) {
    // Clip comes before border and clickable so the ripple stays inside the rounded shape, and
    // padding comes last so the whole padded area responds to taps.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Palette.text2, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Palette.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * FAILED ignores here, and every stage other than DONE or FAILED gets the "Moving" wording; e.g.
 * DONE with here false and name "Kitchen" gives "Kitchen is the host now".
 */
private fun moveTitle(status: HandoverStatus, here: Boolean): String = when (status.stage) {
    HandoverStage.DONE   -> if (here) "This PC is the host" else "${status.name} is the host now"
    HandoverStage.FAILED -> "The host didn't move"
    else                 -> if (here) "Moving the host here" else "Moving the host to ${status.name}"
}

/**
 * Success and failure override the role color; every in-flight stage keeps the color passed in.
 */
private fun moveTint(status: HandoverStatus, color: Color): Color = when (status.stage) {
    HandoverStage.DONE   -> Palette.ok
    HandoverStage.FAILED -> Palette.clip
    else                 -> color
}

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
    // A null ownId never counts as here, so the title then names the target device.
    val here = ownId != null && status.to == ownId
    val tint = moveTint(status, color)
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp, top = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HostGlyph(tint, 18.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    moveTitle(status, here),
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The note is shown only for a failure; the strip ignores status.note in every
                // other stage.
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
                // The first matching branch wins, so during PREPARING a Cancel button replaces the
                // percentage; the percentage appears only when no onCancel is given, and FAILED
                // without onRetry shows nothing.
                status.stage == HandoverStage.PREPARING ->
                    Percent(status.progress)
                else -> {}
            }
        }
        // DONE and FAILED hide the bar; MOVING passes 1f, so the bar animates to full over BAR_MS.
        if (status.stage == HandoverStage.PREPARING || status.stage == HandoverStage.MOVING) {
            Gap(8)
            // While moving, the bar is shown full; while preparing, it follows the progress.
            val progress = if (status.stage == HandoverStage.MOVING) 1f else status.progress
            MoveBar(progress, tint, 4.dp)
        }
    }
}

@Composable
private fun Percent(progress: Float) {
    // For example 0.456 becomes 45.6 and toInt truncates it to 45%; the clamp keeps the number
    // within 0..100.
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
    // Held with remember, so it survives recomposition but resets whenever HostCard leaves the
    // composition.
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
        // A null or FAILED status shows the idle view. LaunchedEffect(Unit) runs once each time
        // this branch enters the composition, not on every status update, so the picker is found
        // closed when the card returns to the idle view.
        if (status != null && status.stage != HandoverStage.FAILED) {
            // A move in progress closes the picker.
            LaunchedEffect(Unit) { open.value = false; picked.value = null }
            // The tint comes from the target's id, so the in-flight view uses the destination's
            // color.
            Moving(status, hostName, ownId, color(status.to), onCancel)
        } else {
            // The current host and its controls.
            Row(verticalAlignment = Alignment.CenterVertically) {
                HostGlyph(size = 28.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A null hostName is shown as this device.
                    Text(
                        hostName ?: "This PC",
                        color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    Text("Plays the music", color = Palette.text3, fontSize = 12.sp)
                }
                // Move appears only if at least one candidate can host; both Move and Close clear
                // any earlier pick.
                if (open.value) {
                    Text(
                        "Close",
                        color = Palette.text2, fontSize = 14.sp,
                        modifier = Modifier.clickable { open.value = false; picked.value = null }.padding(8.dp),
                    )
                } else if (candidates.any { it.canHost }) {
                    OutlineButton("Move") { open.value = true; picked.value = null }
                }
            }
            if (status?.stage == HandoverStage.FAILED) {
                Gap(12)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("The host didn't move", color = Palette.clip, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        status.note?.let { Text(it, color = Palette.text3, fontSize = 12.sp) }
                    }
                    // Without an onRetry callback the failure notice is shown with no action.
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
                    CandidateRow(c, c === target, color(c.id)) {
                        // Tapping the selected row again clears the selection.
                        picked.value = if (picked.value == c.id) null else c.id
                    }
                }
                Gap(14)
                // While target is null the button has no clickable at all, so it is grey and inert
                // rather than defaulting to a device.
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
                            // onMove runs first, then the picker closes at once, whatever the
                            // callback does with the request.
                            onMove(target.id)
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

// Draws one selectable host candidate with its role badge, name and Wi-Fi hint.
@Composable
private fun CandidateRow(
    c: HostCandidate,
    picked: Boolean,
    color: Color,
    onPick: () -> Unit,
) {
    // One shape is shared by clip and border so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(10.dp)
    // Only hosting candidates get a clickable, so onPick can never fire for a row that cannot
    // host.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .background(if (picked) color.copy(alpha = 0.12f) else Color.Transparent)
            .border(if (picked) 2.dp else 1.dp, if (picked) color else Palette.line, shape)
            .then(if (c.canHost) Modifier.clickable(onClick = onPick) else Modifier)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Hosting candidates get a colored role badge and others a neutral one with the role
        // label; with no role there is no badge, but the spacer still keeps names aligned.
        c.role?.let { r -> if (c.canHost) RoleBadge(r) else Badge(r.label, Palette.surface3) }
        Spacer(Modifier.width(10.dp))
        Text(
            c.name,
            color = if (c.canHost) Palette.text else Palette.text3,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (!c.canHost) {
            Text("Needs Wi-Fi", color = Palette.text3, fontSize = 12.sp)
        } else {
            // Radio indicator.
            Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(2.dp, if (picked) color else Palette.text3, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The inner dot marks the selected row; unselected rows show only the ring.
                if (picked) Box(Modifier.size(10.dp).clip(CircleShape).background(color))
            }
        }
    }
}

@Composable
private fun Moving(
    status: HandoverStatus,
    hostName: String?,
    ownId: Int?,
    color: Color,
    onCancel: (() -> Unit)?,
) {
    val here = ownId != null && status.to == ownId
    val tint = moveTint(status, color)

    Row(verticalAlignment = Alignment.CenterVertically) {
        // DONE reuses the strip's title, while earlier stages use a shorter "Moving" wording;
        // FAILED never reaches this view from HostCard.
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
        if (onCancel != null && status.stage == HandoverStage.PREPARING) {
            OutlineButton("Cancel", onCancel)
        }
    }

    Gap(16)

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The left end is the current host, drawn unlit; the right end is the destination, drawn
        // in the tint.
        End(hostName ?: "This PC", Palette.text2, lit = false)

        // Progress bar between the two hosts.
        Box(modifier = Modifier.weight(1f).padding(horizontal = 10.dp).padding(bottom = 18.dp)) {
            // PREPARING follows the real progress; any later stage shows a full bar.
            MoveBar(
                progress = if (status.stage == HandoverStage.PREPARING) status.progress else 1f,
                color = tint,
                height = 8.dp,
            )
        }

        End(if (here) "This PC" else status.name, tint, lit = true)
    }

    Gap(4)

    // The fallback text applies only while PREPARING, so MOVING with no note shows no caption.
    val note = status.note ?: if (status.stage == HandoverStage.PREPARING) "Getting the tracks ready" else null
    if (note != null && status.stage != HandoverStage.DONE) {
        // For example the note "Getting the tracks ready" with progress 0.5 becomes "Getting the
        // tracks ready · 50%".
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

// Circular host glyph with a one-line caption; outlined in the host colour when lit.
@Composable
private fun End(name: String, color: Color, lit: Boolean) {
    // Both ends have the same fixed width, so the bar between them stays centered and long names
    // are ellipsized.
    Column(
        modifier = Modifier.width(76.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A lit end is a colored ring on a clear background; an unlit end is a filled grey disc
        // without a ring.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .then(
                    if (lit) Modifier.border(2.dp, color, CircleShape)
                    else Modifier.background(Palette.surface3)
                ),
            contentAlignment = Alignment.Center,
        ) {
            HostGlyph(color, 24.dp)
        }
        Gap(6)
        Text(
            name,
            color = if (lit) Palette.text else Palette.text2,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// A centre dot with two rings of arcs radiating to the right and to the left.
private fun DrawScope.drawHostGlyph(color: Color) {
    // Everything is measured in twelfths of the width: the outer arc radius is 5.4u and its half
    // stroke adds 0.55u, reaching 5.95u from the center, just inside the 6u half-width.
    val u = size.width / 12f
    val center = Offset(size.width / 2f, size.height / 2f)
    drawCircle(color = color, radius = 1.6f * u, center = center)
    val stroke = Stroke(width = 1.1f * u, cap = StrokeCap.Round)
    for (r in listOf(3.6f, 5.4f)) {
        val tl = Offset(center.x - r * u, center.y - r * u)
        val sz = Size(2f * r * u, 2f * r * u)
        // Angles are in degrees clockwise from three o'clock: -40..40 is the right-hand arc and
        // 140..220 its mirror on the left; useCenter false keeps the arcs open.
        drawArc(color, -40f, 80f, false, topLeft = tl, size = sz, style = stroke)
        drawArc(color, 140f, 80f, false, topLeft = tl, size = sz, style = stroke)
    }
}

/** A device the host could move to: its [role] badge, and whether it [canHost] (a fast direct link). */
data class HostCandidate(val id: Int, val name: String, val role: Role?, val canHost: Boolean)
