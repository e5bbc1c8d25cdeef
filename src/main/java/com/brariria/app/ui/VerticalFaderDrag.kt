package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The vertical fader's touch-drag gesture, bare -- wait for the finger
 * to land, consume it, and track the drag: moves are clamped to 0..1,
 * snapped and sent as they happen; once the finger lifts, a drag that
 * moved sends its final value again as the release. The knob rides
 * [local] so it tracks the finger, and [dragging] is set for the
 * length of the drag.
 */
internal suspend fun AwaitPointerEventScope.verticalFaderDrag(
    cap: Float,
    input: Input,
    id: Int,
    now: State<Float>,
    local: MutableFloatState,
    dragging: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    down.consume()
    // Floored at 1 so a fader no taller than its cap never divides by zero; e.g. height 200, cap
    // 40 gives travel 160.
    val travel = (size.height - cap).coerceAtLeast(1f)
    var raw = now.value
    var moved = false
    local.floatValue = now.value
    dragging.value = true
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Ends the drag when this pointer's change is gone from the event, as well as on lift.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            val dy = change.position.y - change.previousPosition.y
            change.consume()
            if (dy != 0f) {
                moved = true
                // Screen y grows downward, so dragging up raises the level; a 16px rise over
                // travel 160 adds 0.1.
                raw = (raw - dy / travel).coerceIn(0f, 1f)
                local.floatValue = snapLevel(raw)
                input(id, local.floatValue, false)
            }
        }
    } finally {
        // Runs even if the gesture is cancelled, so a drag that moved always gets its release and
        // the knob never stays in dragging.
        if (moved) input(id, local.floatValue, true)
        dragging.value = false
    }
}
