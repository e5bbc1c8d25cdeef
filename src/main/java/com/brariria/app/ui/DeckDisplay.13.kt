package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.DeckTrack
import com.brariria.link.Role

private val ZOOM_HALF_MS = doubleArrayOf(4_000.0, 8_000.0, 16_000.0)

// Header row of a deck: the time readouts, the loop buttons and the zoom buttons.
@Composable
private fun BoxWithConstraintsScope.DeckHeaderContent(
    deck: Role,
    track: DeckTrack,
    input: Input?,
    lead: (@Composable RowScope.() -> Unit)?,
    zoomed: Boolean,
    level: Int,
    at: Double,
    values: Map<Int, Float>,
) {
    // Narrow mode applies only when loop buttons are shown and the width is under 330dp; it
    // shrinks the spacers and zoom buttons.
    val tight = input != null && maxWidth < 330.dp

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Equal weights on both ends keep the buttons centred.
        if (lead != null) {
            Box(Modifier.weight(1f))
        } else {
            Text(
                text = formatTime(at),
                color = Palette.text2,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }

        if (input != null) {
            LoopButtons(deck, values, input, tight)
            Box(Modifier.size(if (tight) 6.dp else 10.dp))
        }

        // The click handlers write one step from the level captured in this composition, not a
        // value read at click time.
        val min = level
        ZoomButton("−", "Zoom out", enabled = zoomed, width = if (tight) 32 else 40) {
            DeckZoom.levels[deck] = min - 1
        }
        Box(Modifier.size(if (tight) 4.dp else 6.dp))
        val max = level
        // Only the array's size is used here: zoom-in stays enabled while level is below 3, so 3
        // is the highest level it can set.
        ZoomButton("+", "Zoom in", enabled = level < ZOOM_HALF_MS.size, width = if (tight) 32 else 40) {
            DeckZoom.levels[deck] = max + 1
        }

        if (lead != null) {
            Box(Modifier.weight(1f))
        } else {
            // Remaining time, e.g. 180000 ms duration at 60000 ms shows "-" + formatTime(120000).
            Text(
                text = "-" + formatTime(track.durationMs - at),
                color = Palette.text2,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
