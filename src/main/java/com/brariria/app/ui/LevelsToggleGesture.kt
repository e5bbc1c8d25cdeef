package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The level zone's bare pointer gesture -- wait for the finger
 * to land, consume it, and fire the show/hide toggle at once.
 * `toggle` is read through its state when the finger lands, so the
 * current lambda is the one that fires.
 */
internal suspend fun AwaitPointerEventScope.levelsToggleGesture(toggle: State<() -> Unit>) {
    // Consumed so no other handler in the zone also reacts to the same touch.
    awaitFirstDown().consume()
    // Read at landing, not at setup, so a toggle swapped since then is the one called.
    toggle.value.invoke()
}
