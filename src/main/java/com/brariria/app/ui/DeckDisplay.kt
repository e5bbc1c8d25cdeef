package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role
import com.brariria.link.systemMicros
import kotlin.math.max

// — Constants —
private const val SEEK_LANDED_MS = 500.0
private val ZOOM_HALF_MS = doubleArrayOf(15_000.0, 8_000.0, 3_000.0)
const val END_ALERT_MS = 60_000.0

private val EMPTY_RUNS = Pair(FloatArray(0), FloatArray(0))

// Frame clock for a whole display, in micros: while `running`, a coroutine off `withFrameNanos`
// refreshes it once per display frame (so the playhead advances smoothly instead of per event).
// The returned time never lies before the moment `running` last changed.
@Composable
fun frameClock(running: Boolean): Long {
    val now by produceState(initialValue = systemMicros(), running) {
        value = systemMicros()
        // When not running, the value is set once and then holds still.
        while (running) withFrameNanos { value = systemMicros() }
    }
    // produceState keeps its last value across key changes until the new producer runs, so this
    // marks when `running` changed and the max below hides that stale reading.
    val since = remember(running) { systemMicros() }
    return max(now, since)
}

// m:ss, clamped at zero.
fun formatTime(ms: Double): String {
    // Truncates toward zero, so 125_999 ms gives 125 s and "2:05"; negative input shows "0:00".
    val s = (ms / 1000).toInt().coerceAtLeast(0)
    return String.format("%d:%02d", s / 60, s % 60)
}

// ───────────────────────────── output tags ─────────────────────────────

/** Where a deck is heard: MAIN as reported by [Control.heardOnMain], CUE when the deck's mixer
 * channel is up and its cue switch is on. */
fun deckOutputs(deck: Role, values: Map<Int, Float>): Pair<Boolean, Boolean> {
    val ch = Control.channel(deck)
    // A missing mixer value counts as 0, so the channel counts as down.
    val up = (values[Control.id(Role.MIXER, ch + 0)] ?: 0f) > 0f
    // Cue only counts while the channel is up, whatever the switch reads.
    val cue = up && (values[Control.id(Role.MIXER, ch + 5)] ?: 0f) >= 0.5f
    return Control.heardOnMain(deck, values) to cue
}

@Composable
private fun OutputTags(deck: Role, values: Map<Int, Float>) {
    val (main, cue) = deckOutputs(deck, values)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf(
            Triple("MAIN", main, Palette.mixer),
            Triple("CUE", cue, Palette.cue),
        ).forEach { (label, on, color) ->
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (on) color else Palette.surface2)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = if (on) Palette.onAccent else Palette.text3,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
