package com.brariria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Drops text focus when a press lands outside the focused field
suspend fun AwaitPointerEventScope.clearFocusOutside(focus: FocusManager, origin: MutableState<Offset>) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press && BoothKeys.typing) {
            // Pointer positions are local, so origin is added to compare them against the field
            // bounds.
            val at = (e.changes.firstOrNull()?.position ?: continue) + origin.value
            // A missing field bounds counts as outside, so focus is cleared.
            if (BoothKeys.field?.contains(at) != true) focus.clearFocus()
        }
    }
}
