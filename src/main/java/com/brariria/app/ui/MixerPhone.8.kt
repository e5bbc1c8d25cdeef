/*
 * Composable that hands each pointer gesture to awaitSwitchGesture.
 */
package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Pointer handling restarts whenever side changes, since pointerInput is keyed on it.
 */
@Composable private fun AssignSwitch(
                    .pointerInput(side) { awaitEachGesture { awaitSwitchGesture(input, id, side) } },
}
