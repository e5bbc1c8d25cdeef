package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Shows this deck's mixer gain as a small chip, and tapping it toggles a popup with a vertical
 * slider. A missing value reads as 0.
 */
@Composable private fun GainReadout(deck: Role, values: Map<Int, Float>, input: Input) {
    // Channel gain control of this deck on the mixer
    val gain = values[Control.id(Role.MIXER, Control.channel(deck) + 6)] ?: 0f
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Text(gainDb(gain), color = Palette.role(deck), fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            maxLines = 1,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(Palette.surface2)
                .border(1.dp, Palette.line, RoundedCornerShape(50))
                .clickable(onClick = { open = !open },
                    onClickLabel = deck.label + " gain")
                .padding(horizontal = 6.dp, vertical = 1.dp))
        if (open) {
            val drop = with(LocalDensity.current) { (24.dp).roundToPx() }
            // IntOffset is in pixels, so the 24.dp drop is converted with the current density
            // first and stays the same visual gap on any screen.
            Popup(alignment = Alignment.TopCenter, offset = IntOffset(0, drop),
                onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
                // Read again inside the popup content so the header and slider follow new values
                // while it is open.
                val level = values[Control.id(Role.MIXER, Control.channel(deck) + 6)] ?: 0f
                Column(Modifier.padding(6.dp).clip(RoundedCornerShape(10.dp))
                    .background(Palette.surface).border(1.dp, Palette.line, RoundedCornerShape(10.dp)).padding(10.dp)) {
                    Text("${deck.label} GAIN · ${gainDb(level)}", color = Palette.role(deck), fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace)
                    // Writes to the same mixer control id that the readout reads, as an absolute
                    // value.
                    VSlider(level, Palette.role(deck), width = 44.dp, height = 150.dp) { v ->
                        input.send(RoutedEvent(Role.MIXER, Control.channel(deck) + 6, DecodedEvent.Abs(v)))
                    }
                }
            }
        }
    }
}
