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

// Host-handover widgets: the glyph, the progress bar, the outlined button,
// and the helpers that pick the title and tint.

private const val THIS_DEVICE = "This PC"
private const val BAR_MS = 900

/// Color of the given role, or the text color when there is no role.
fun moveColor(role: Role?): Color = role?.let { Palette.role(it) } ?: Palette.text

/// The little mark that labels the host device.
@Composable
fun HostGlyph(color: Color = Palette.text, size: Dp = 22.dp) {
    Canvas(Modifier.size(size)) { drawHostGlyph(color) }
}

@Composable
private fun MoveBar(progress: Float, color: Color, height: Dp) {
    // Progress is clamped to 0..1 before animating, so out-of-range input never overfills the bar;
    // each change animates from the current shown value over BAR_MS.
    val shown by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(BAR_MS),
        label = "move"
    )
    // A corner radius of half the height gives fully round ends.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(Palette.surface3)
    ) {
        // The fill width is a fraction of the track, e.g. 0.25 fills a quarter. It carries the
        // same clip so its ends stay rounded.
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
    // Clip comes before clickable so the ripple keeps the rounded shape; padding comes after so
    // the padded area is tappable too.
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
 * Here means the host moves to this device, and then status.name is not used. FAILED reads the
 * same either way.
 */
private fun moveTitle(status: HandoverStatus, here: Boolean): String = when (status.stage) {
    HandoverStage.DONE   -> if (here) "This PC is the host" else "${status.name} is the host now"
    HandoverStage.FAILED -> "The host didn't move"
    else                 -> if (here) "Moving the host here" else "Moving the host to ${status.name}"
}

/**
 * Finished and failed stages override the role color.
 */
private fun moveTint(status: HandoverStatus, color: Color): Color = when (status.stage) {
    HandoverStage.DONE   -> Palette.ok
    HandoverStage.FAILED -> Palette.clip
    else                 -> color
}
