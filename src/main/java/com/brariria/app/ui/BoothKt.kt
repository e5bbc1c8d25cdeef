/*
 * Builds parts of the booth screen in Compose: a pause toggle pill whose colours and label follow
 * the paused flag, and the stage that lays the scrolling wheel of screens under a top-centre
 * notices column. The stage owns one scroll state. It passes that state to the wheel content and
 * derives from it whether the wheel actually scrolls, handing that flag to the content through a
 * composition local. Two offset helpers pass sizes through unchanged, and a private slot just
 * invokes its playlist content.
 */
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
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.brariria.link.Role

@Composable
internal fun PauseButton(paused: Boolean, onPause: (Boolean) -> Unit) {
    val on = paused
    val shape = RoundedCornerShape(7.dp)
    // While paused, fill and border share the cue colour and the ink switches to onAccent;
    // otherwise the surface, line and text colours are used.
    val bg = if (on) Palette.cue else Palette.surface2
    val border = if (on) Palette.cue else Palette.line
    val ink = if (on) Palette.onAccent else Palette.text
    // The pill holds no state of its own: a tap reports the inverse of paused, and the look only
    // flips once the caller feeds the new value back in.
    Row(
        Modifier.height(30.dp).clip(shape).background(bg).border(1.dp, border, shape)
            .selectable(on) { onPause(!on) }.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play triangle while paused, two pause bars otherwise.
        Canvas(Modifier.size(10.dp)) { drawPauseIcon(on, ink) }
        Text(
            if (on) "Resume" else "Pause", color = ink, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = Sora,
        )
    }
}

// Content of the booth's BoxWithConstraints: the scrolling wheel of screens,
// with the notices column laid over it at the top centre.
@Composable
internal fun BoxWithConstraintsScope.BoothStage(
    shown: Set<Role>,
    strip: @Composable (Role) -> Unit,
    saved: SaveableStateHolder,
    page: @Composable (Role) -> Unit,
    notices: @Composable () -> Unit
) {
    val room = maxHeight
    val across = maxWidth
    // One scroll state drives the wheel content and the scrolls flag below, so both read the same
    // extent.
    val scroll = rememberScrollState()
    // The wheel only counts as scrolling when its content is taller than the room.
    val scrolls by remember { derivedStateOf { scroll.maxValue > 0 } }
    // Only the wheel content sees this value; the notices column sits outside the provider and
    // reads the local's default.
    CompositionLocalProvider(LocalWheelScrolls provides scrolls) {
        BoothScrollContent(scroll, across, room, shown, strip, saved, page)
    }
    // Declared after the wheel, so it draws on top of it, capped at 420dp wide.
    Column(
        Modifier.align(Alignment.TopCenter)
            .widthIn(max = 420.dp)
            .padding(top = 10.dp)
    ) {
        notices()
    }
}

/**
 * Returns the size unchanged, so 240 gives 240; offsetOut does the same.
 */
internal fun offsetIn(fullSize: Int): Int {
    return fullSize
}

internal fun offsetOut(fullSize: Int): Int {
    return fullSize
}

@Composable
private fun PlaylistSlot(playlist: @Composable () -> Unit) {
    playlist()
}
