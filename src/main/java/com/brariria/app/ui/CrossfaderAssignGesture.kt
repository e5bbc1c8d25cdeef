package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The assign-by-touch zone's press gesture, bare -- awaits the first
 * down and assigns on contact rather than release.
 */
internal suspend fun AwaitPointerEventScope.crossfaderAssignGesture(input: Input, id: Int, side: Float) {
    // Not consumed, so other handlers still see this touch.
    awaitFirstDown()
    // Sends as a release straight away on contact, with no drag phase before it.
    input(id, side, true)
}
