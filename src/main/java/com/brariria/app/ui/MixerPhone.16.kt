package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.math.abs
import kotlin.math.roundToInt

// Knob column inside a BoxWithConstraints: one labelled knob per mixer band, then the echo controls.
@Composable
private fun BoxWithConstraintsScope.KnobsContent(
    base: Int, values: Map<Int, Float>, input: Input, color: Color,
    deck: Role, onPick: () -> Unit
) {
    // the four band knobs split whatever's left after the echo controls
    val echoH = 48.dp + 6.dp + 40.dp + 8.dp + 40.dp + 16.dp
    val labelH = 16.dp
    // Example: with 158dp of echo controls and maxHeight 600dp, (600 - 158 - 12) / 4 - 16 - 4 =
    // 87.5dp, which is capped to 62dp. The outer maxOf keeps the upper bound at 30dp or more on
    // narrow widths, because coerceIn throws when its maximum is below its minimum.
    val knob = ((maxHeight - echoH - 12.dp) / 4 - labelH - 4.dp)
        .coerceIn(30.dp, maxOf(30.dp, minOf(62.dp, maxWidth - 8.dp)))
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween,
           horizontalAlignment = Alignment.CenterHorizontally) {
        val items = listOf("HI" to 1, "MID" to 2, "LOW" to 3, "FILTER" to 4)
        for ((name, off) in items) {
            // Band controls are consecutive mixer ids, base + 1 through base + 4.
            val id = Control.id(Role.MIXER, base + off)
            Column(verticalArrangement = Arrangement.Top,
                   horizontalAlignment = Alignment.CenterHorizontally) {
                Knob(id, values, input, color, knob, true, 0f, ::knobText)
                // A control with no value yet reads as 0, so it shows its plain name.
                val fv = values[id] ?: 0f
                // the filter knob shows its direction and amount once moved off centre
                if (off == 4 && fv != 0f) KnobLabel("%s %d".format(if (fv < 0) "LP" else "HP", (abs(fv) * 100).roundToInt()), color)
                else KnobLabel(name, Palette.text3)
            }
        }
        Column(verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.CenterHorizontally) {
            EchoButton(deck, values, input, color)
            Gap(6)
            EchoLength(deck, values, input, color, onPick)
            Gap(8)
            Knob(Control.echo(deck, 2), values, input, color, 40.dp, false, 0.5f, ::knobText)
            KnobLabel("LEVEL", Palette.text3)
        }
    }
}
