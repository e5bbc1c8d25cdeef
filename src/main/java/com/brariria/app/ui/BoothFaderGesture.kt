package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import kotlin.jvm.internal.Ref

// the fader drag as one gesture. a mouse press takes hold at once and a quick second click
// sends the fader back to `back`; touch only takes hold after horizontal slop. every move
// sends the snapped position, and the release commits it.
private suspend fun AwaitPointerEventScope.boothFaderGesture(
    lastTap: Ref.LongRef,
    lo: Float,
    on: State<Boolean>,
    send: State<(Float, Boolean) -> Unit>,
    back: State<Float>,
    now: State<Float>,
    snapNow: State<(Float) -> Float>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!on.value || currentEvent.buttons.isSecondaryPressed) return
    val mouse = down.type == PointerType.Mouse
    var origin = down.position
    if (mouse) {
        down.consume()
    } else {
        var over = 0f
        val slop = awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
            over = overSlop
            change.consume()
        } ?: return
        // move the origin back by the slop overshoot so the fader follows the finger without a jump
        origin = slop.position - Offset(over, 0f)
    }
    // a second mouse press within the double-tap timeout resets the fader
    val doubled = mouse && down.uptimeMillis - lastTap.element < viewConfiguration.doubleTapTimeoutMillis
    // Positions are measured from the fader value at press time, so dragging moves it relative to
    // where it was rather than jumping to the pointer.
    val beat = now.value
    if (doubled) {
        // Clearing the timestamp stops a third quick click from counting as another double click.
        lastTap.element = 0L
        send.value(back.value, true)
        return
    }
    // The cap width is excluded from the track, and the floor of 1 keeps the division below finite
    // on a zero or tiny width.
    val travel = (size.width - CAP_W.toPx()).coerceAtLeast(1f)
    // Touch has already passed slop and counts as a drag; a mouse stays unarmed until it actually
    // moves.
    var armed = !mouse
    var push = beat
    // set once the fader is switched off mid-drag; the rest of the drag is then ignored
    var capped = false
    try {
        while (true) {
            val moved = awaitPointerEvent().changes.find { it.id == down.id }
            if (moved == null || !moved.pressed) break
            moved.consume()
            if (!on.value) capped = true
            if (capped) {
                armed = false
                continue
            }
            val dx = moved.position.x - origin.x
            // A move with no horizontal change leaves a mouse press unarmed, so it still counts as
            // a plain click.
            if (dx == 0f) continue
            armed = true
            // For lo = 0.2, travel = 100 px and dx = 50, the target is beat + 0.4 before clamping.
            push = clamp(lo, snapNow, beat + dx / travel * (1 - lo))
            send.value(push, false)
        }
    } finally {
        // This also runs when the gesture is cancelled, so a commit is sent only for a live,
        // armed, uncapped drag.
        if (armed && on.value && !capped) send.value(push, true)
        // an unarmed release is a plain click and starts the double-click window
        lastTap.element = if (armed) 0L else down.uptimeMillis
    }
}
