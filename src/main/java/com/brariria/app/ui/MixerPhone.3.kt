package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import com.brariria.link.Role

@Composable
private fun Strip(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    meters: Meters,
    needle: Int,
    outerLeft: Boolean,
    onPick: () -> Unit,
    modifier: Modifier,
) {
    // One base is shared by the fader and the knobs, so both work from the same channel.
    val base = Control.channel(deck)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fader sits on the strip's outer edge (left strip → far left, right strip → far right)
        // and the knob block takes the remaining width on the inner side.
        val fader: @Composable () -> Unit = { StripFader(base, values, input, outerLeft, color, meters, needle) }
        // The 6dp gap always sits between fader and knobs, so it comes after the fader here and
        // before it below.
        if (outerLeft) { fader(); Spacer(Modifier.width(6.dp)) }
        // Weighted, so the Row measures the fader and spacer first and the knob block gets
        // whatever width is left.
        Knobs(deck, values, input, color, base, onPick, Modifier.weight(1f))
        if (!outerLeft) { Spacer(Modifier.width(6.dp)); fader() }
    }
}

/** The deck's control block, laid out inside a box that fills the strip height so the content
 *  can size its knobs from the available constraints. */
@Composable
private fun Knobs(deck: Role, values: Map<Int, Float>, input: Input, color: Color, base: Int, onPick: () -> Unit, modifier: Modifier) = BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
    // this is the BoxWithConstraints scope, passed on so the content can read the measured bounds.
    knobsContent(base, values, input, color, deck, onPick, this)
}



/**
 * Fixed 16dp height and a single line keep every label the same height whatever its text.
 */
@Composable
private fun KnobLabel(text: String, color: Color) = Text(
    text, modifier = Modifier.height(16.dp),
    color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    letterSpacing = 0.9.sp, maxLines = 1,
    // No auto-shrink: every label keeps the same fixed size.
)
