package com.brariria.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.IntOffset

/** Run [onClick] with the pointer position when a secondary-button press lands.
 *
 *  The press is consumed in the initial pass, so handlers further down do not also
 *  treat it as their own. */
internal suspend fun AwaitPointerEventScope.rightClick(onClick: (IntOffset) -> Unit) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // A press with no changes is skipped without consuming anything.
            val change = event.changes.firstOrNull() ?: continue
            change.consume()
            // Offsets are truncated to whole pixels, in the target's local coordinates: 12.7
            // becomes 12.
            onClick(IntOffset(change.position.x.toInt(), change.position.y.toInt()))
        }
    }
}
