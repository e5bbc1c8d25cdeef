package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * One press on the echo-length fader. A release before touch slop is a tap and calls [pick]. A slide
 * past touch slop that is more vertical than horizontal is left alone. A horizontal one moves the
 * length one stop for every [step] slid, starting from [now] and kept within 0 until [steps].
 */
internal suspend fun AwaitPointerEventScope.echoLengthGesture(
    step: Float,
    steps: Int,
    input: Input,
    id: Int,
    pick: () -> Unit,
    now: () -> Int,
) {
    val down = awaitFirstDown()
    val slop = viewConfiguration.touchSlop
    var went = Offset.Zero
    while (true) {
        // A missing pointer ends the gesture without a pick, so a cancelled press is not taken as
        // a tap.
        val c = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
        if (!c.pressed) {
            pick()
            return
        }
        // Movement is summed from the down point, so slop is measured on the whole slide, not one
        // event.
        went += c.position - c.previousPosition
        if (went.getDistance() > slop) {
            // A mostly vertical slide is not consumed, so whatever scrolls can take it.
            if (abs(went.x) < abs(went.y)) return
            c.consume()
            break
        }
    }

    var slid = 0f
    // Stops are counted from the value at the moment the slide starts, not from the down.
    var at = now()
    while (true) {
        val c = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
        if (c == null || !c.pressed) return
        slid += c.position.x - c.previousPosition.x
        c.consume()
        // A fast slide can cover several steps in one event; each is applied and its width taken
        // off, so the remainder carries over. With step 20 and slid 45, two stops are taken and 5
        // is kept.
        while (abs(slid) >= step) {
            val dir = if (slid > 0f) 1 else -1
            slid -= dir * step
            // At either end further stops are dropped without a call, while slid still shrinks, so
            // sliding back moves at once.
            val next = (at + dir).coerceIn(0, steps - 1)
            if (next != at) {
                at = next
                input(id, at.toFloat(), /* end = */ true)
            }
        }
    }
}
