package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.brariria.link.Levels
import com.brariria.link.Meter
import com.brariria.link.MeterNeedle
import com.brariria.link.Role

/**
 * Meter state for the given pair of channels, fed from [levels] once per frame.
 * The frame time is passed to [Meters.update] in microseconds.
 */
@Composable
fun rememberMeters(levels: () -> Levels, channels: Pair<Role, Role>): Meters {
    // Keyed on channels, so a different pair gets fresh meter state and a restarted loop.
    val m = remember(channels) { Meters(channels) }
    // Holding the latest lambda lets a new levels source take effect without restarting the frame
    // loop.
    val read by rememberUpdatedState(levels)
    LaunchedEffect(m) {
        // withFrameNanos reports nanoseconds; dividing by 1000 gives the microseconds update
        // expects. The loop runs once per frame until the effect leaves composition.
        while (true) withFrameNanos { m.update(read(), it / 1000) }
    }
    return m
}

/**
 * Paints one LED stack for [needle]: segments below the lit level (and the peak segment) are on,
 * the top segments use the cue and clip colours. A vertical stack grows upwards from the bottom of [size].
 */
fun DrawScope.drawMeter(
    needle: MeterNeedle,
    color: Color,
    topLeft: Offset,
    size: Size,
    vertical: Boolean,
    gap: Float,
) {
    val n = Meter.STEPS.size
    val lit = needle.lit
    val peak = needle.peak
    // Gaps sit only between segments. For example, length 100, gap 2 and 15 segments give (100 -
    // 28) / 15 = 4.8 per segment.
    val step = ((if (vertical) size.height else size.width) - gap * (n - 1)) / n
    val r = CornerRadius(gap / 2, gap / 2)
    for (i in 0 until n) {
        // The peak segment stays on even when it is above the lit level.
        val on = i < lit || i == peak
        val c = when {
            i == 14 -> if (on) Palette.clip else offClip
            i >= 11 -> if (on) Palette.cue else offLoud
            else -> if (on) color else offQuiet
        }
        val at = i * (step + gap)
        if (vertical) {
            // y is measured from the bottom edge, so segment 0 is drawn lowest.
            drawRoundRect(c, Offset(topLeft.x, topLeft.y + size.height - at - step), Size(size.width, step), r)
        } else {
            drawRoundRect(c, Offset(topLeft.x + at, topLeft.y), Size(step, size.height), r)
        }
    }
}

// Unlit segment colours.
private val offQuiet = Color(0xFF282C31)
private val offLoud = Color(0xFF2F2C25)
private val offClip = Color(0xFF352527)

/**
 * The LED meters of a mixer pair: needles 0 and 1 follow [channels], 2 and 3 the main left and
 * right. [frame] changes with every update, so a draw that reads it redraws each frame.
 */
class Meters(private val channels: Pair<Role, Role>) {
    val needles = List(4) { MeterNeedle() }
    var frame by mutableLongStateOf(0L)
        private set

    fun update(levels: Levels, nowMicros: Long) {
        needles[0].update(levels.of(channels.first), nowMicros)
        needles[1].update(levels.of(channels.second), nowMicros)
        needles[2].update(levels.mainL, nowMicros)
        needles[3].update(levels.mainR, nowMicros)
        frame = nowMicros
    }
}

private fun Levels.of(deck: Role) = when (deck) {
    Role.DECK_A -> a
    Role.DECK_B -> b
    Role.DECK_C -> c
    Role.DECK_D -> d
    else -> 0
}
