package com.brariria.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Echo button hold timer: marks the button as held once the long-press delay has passed. */
suspend fun CoroutineScope.echoHoldTimer(longPress: Long, holding: MutableState<Boolean>) {
    delay(longPress)
    holding.value = true
}

/** Assign switch: the first touch sends the switch's side as a committed value. */
suspend fun AwaitPointerEventScope.assignSwitchGesture(input: Input, id: Int, side: Float) {
    awaitFirstDown()
    input(id, side, true)
}

/** Marks the choice as pressed until the touch is released or cancelled. */
suspend fun PressGestureScope.choicePressGesture(
    pressed: MutableState<Boolean>,
    pressOffset: Offset,
) {
    pressed.value = true
    // Cleared on cancel as well as release, so the pressed look never sticks.
    tryAwaitRelease()
    pressed.value = false
}

/**
 * The crossfader drag: starts only on a sideways movement past the touch slop. While the
 * finger moves, the value follows the horizontal travel (snapped at the centre) and is sent
 * as a live, uncommitted value; when the gesture ends, the last value is committed once,
 * but only if the knob actually moved.
 */
suspend fun AwaitPointerEventScope.crossfaderGesture(
    cap: Float,
    input: Input,
    id: Int,
    now: State<Float>,
    local: MutableFloatState,
    dragging: MutableState<Boolean>,
) {
    val first = awaitFirstDown()
    // Non-sideways touches are left unconsumed for other handlers, such as scrolling.
    if (!sideways(this, first.id, viewConfiguration.touchSlop)) return
    // Floored at 1 so a track no wider than the cap cannot divide by zero or flip the direction.
    val travel = (size.width - cap).coerceAtLeast(1f)
    // The unsnapped position is accumulated separately so snapping at the centre never eats small
    // movements on either side.
    var raw = now.value
    var everMoved = false
    local.floatValue = now.value
    dragging.value = true
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == first.id } ?: break
            if (!change.pressed) break
            val dx = change.position.x - change.previousPosition.x
            change.consume()
            if (dx != 0f) {
                everMoved = true
                // A full-width drag covers the whole range -1..1, so dx is scaled by 2/travel;
                // e.g. travel 200 and dx 50 adds 0.5.
                raw = (raw + dx / travel * 2f).coerceIn(-1f, 1f)
                local.floatValue = snapCentre(raw)
                input(id, local.floatValue, false)
            }
        }
    } finally {
        // Runs on release, on a lost pointer and on cancellation, so a moved knob always gets one
        // committed value and a plain tap commits nothing.
        if (everMoved) input(id, local.floatValue, true)
        dragging.value = false
    }
}

/** The cue button: consumes the first touch and fires the tap action. */
suspend fun AwaitPointerEventScope.cueButtonGesture(tap: State<() -> Unit>) {
    awaitFirstDown().consume()
    tap.value()
}
