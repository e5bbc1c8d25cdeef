/*
 * Fills the available height with a box that knows its constraints and passes the deck's knob
 * drawing to knobsContent.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brariria.link.Role

@Composable
private fun Knobs(deck: Role, values: Map<Int, Float>, input: Input, color: Color, base: Int, onPick: () -> Unit, modifier: Modifier) = BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
    // Passing this gives knobsContent the box's measured constraints; its arguments run in a
    // different order from Knobs' own parameters.
    knobsContent(base, values, input, color, deck, onPick, this)
}
