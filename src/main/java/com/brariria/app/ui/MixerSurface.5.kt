package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Per-channel gain trim: a fader over the channel's stored gain (scaled by 12),
 * a readout of the auto-gain point, and a control that resets the stored gain
 * to that point (auto on) or to 0 dB (auto off).
 */
@Composable
private fun GainTrim(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
) {
    val base = Control.channel(deck)
    // The channel's gain is at offset 6 and its auto point at offset 7.
    val id = Control.id(Role.MIXER, base + 6)
    val gain = values[id] ?: 0f
    // A missing auto-gain switch value counts as on, and any nonzero value means on.
    val autoOn = (values[Control.id(Role.MIXER, 5)] ?: 1f) != 0f
    // With auto gain off the auto point is forced to 0, so the fader marker sits at 0 and reset
    // targets 0 dB.
    val auto = if (autoOn) values[Control.id(Role.MIXER, base + 7)] ?: 0f else 0f
    val color = role(Palette, deck)
    Column(
        modifier = Modifier
            .width(220.dp)
            .shadow(12.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface2)
            .border(1.dp, Palette.line, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GroupLabel("${deck.label} gain")
            Spacer(Modifier.weight(1f))
            Text(gainDb(gain), color = color, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        }
        // The fader works in stored gain divided by 12, and format and onSet multiply back: a
        // stored 6 shows at 0.5, and a drag to -0.25 writes -3. onSet is rebuilt when input or id
        // changes, so switching deck retargets writes.
        BoothFader(
            value = gain / 12f,
            center = -1f,
            beam = color,
            autoPoint = auto / 12f,
            ticks = listOf(0f),
            format = remember { { v: Float -> v * 12f } },
            onSet = remember(input, id) { { v: Float, _: Boolean -> input(id, v * 12f) } },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (autoOn) "Auto: ${gainDb(auto)}" else "Auto gain off",
                color = Palette.text3,
                fontSize = 11.sp,
                fontFamily = sora,
                modifier = Modifier.weight(1f),
            )
            // The comparison is exact, so reset stays enabled for any nonzero difference.
            val differs = gain != auto
            Text(
                text = if (autoOn) "Reset to auto" else "Reset to 0 dB",
                color = if (differs) Palette.text2 else Palette.text3.copy(alpha = 0.5f),
                fontSize = 11.sp,
                fontFamily = sora,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(enabled = differs) { input(id, auto, true) },
            )
        }
    }
}
