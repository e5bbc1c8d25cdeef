package com.brariria.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Feed vertical wheel movement to [act], eight units per wheel step, consuming each
 *  non-zero scroll so it is not handled again underneath. */
internal suspend fun AwaitPointerEventScope.wheelScroll(act: State<(Float) -> Unit>) {
    while (true) {
        val event = awaitPointerEvent()
        // Only scrolls matter here; every other event passes through unconsumed.
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        // Negated so that wheeling down gives a negative value; a step of 1 yields -8.
        val y = -change.scrollDelta.y * 8f
        // A zero step is neither consumed nor passed on, so it stays available to other handlers.
        if (y != 0f) { change.consume(); act.value(y) }
    }
}
