/*
 * Declares one private composable that passes its five arguments straight through to MixerSurface
 * and adds no state or logic of its own.
 */
package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.Role
import kotlinx.coroutines.Job

/**
 * Forwards channels, values, input, decks and levels in that order and returns whatever
 * MixerSurface returns. Null deck entries and empty maps reach it unchanged, since nothing here
 * filters or checks them.
 */
@Composable
private fun mixerSurfaceContent(channels: Pair<Role, Role>, values: Map<Control, Float>, input: Input, decks: Map<Role, Float?>, levels: Levels) = MixerSurface(channels, values, input, decks, levels)
