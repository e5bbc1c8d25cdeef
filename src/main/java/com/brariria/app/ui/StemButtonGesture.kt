package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.IntOffset
import kotlin.math.abs

/**
 * One gesture on a stem button: tap, long-hold slider, horizontal drag, or a
 * secondary-button press that opens the menu at the press position.
 *
 * Every callback is handed in as a State and re-read through `.value` on each use,
 * so the gesture always calls the latest ones.
 */
internal suspend fun AwaitPointerEventScope.stemButtonGesture(
    travel: Float,
    move: State<(() -> Unit)?>,
    menu: MutableState<IntOffset>,
    where: MutableState<LayoutCoordinates?>,
    level0: State<Float>,
    hold: State<(Rect) -> Unit>,
    slide: State<(Float, Boolean) -> Unit>,
    release: State<(Boolean) -> Unit>,
    tap: State<() -> Unit>,
    canMove: State<Boolean>,
    dragStart: State<(Offset) -> Unit>,
    dragTo: State<(Offset) -> Unit>,
    dragEnd: State<() -> Unit>,
) {
    var held = false
    var dragging = false
    try {
        val down = awaitFirstDown()
        if (currentEvent.buttons.isSecondaryPressed) {
            // Secondary button: open the menu at the press when moving is offered,
            // then wait until every pointer is released.
            move.value?.let { menu.value = IntOffset(down.position.x.toInt(), down.position.y.toInt()) }
            // Drains events so the release does not reach the tap or drag paths.
            while (awaitPointerEvent().changes.any { it.pressed }) {}
            return
        }
        val slop = viewConfiguration.touchSlop
        var start = down.position
        var level = 1f
        var sliding = false
        val downAt = down.uptimeMillis
        while (true) {
            // Time left until the 350 ms hold threshold, measured from the latest event.
            val left = downAt + 350L - (currentEvent.changes.firstOrNull()?.uptimeMillis ?: downAt)
            // Before the hold, wait for the next event only until the threshold is reached.
            val event = if (held) awaitPointerEvent() else withTimeoutOrNull(maxOf(left, 1L)) { awaitPointerEvent() }
            // Only the pointer that started the gesture is followed. If it is gone, the gesture
            // ends.
            val change = event?.changes?.firstOrNull { it.id == down.id }
            if (event == null) {
                // Hold threshold reached: start the slider from the current position and level.
                val coords = where.value ?: return
                held = true
                // The slider measures from where the pointer rests at the threshold, not from the
                // first press.
                start = currentEvent.changes.firstOrNull { it.id == down.id }?.position ?: start
                level = level0.value
                hold.value(coords.boundsInRoot())
                continue
            }
            val inside = change != null &&
                change.position.x in 0f..size.width.toFloat() &&
                change.position.y in 0f..size.height.toFloat()
            when {
                change == null -> return
                held -> {
                    val up = change.changedToUp()
                    // Consumed while held so other handlers ignore these moves.
                    change.consume()
                    val dy = start.y - change.position.y
                    // Half the touch slop is enough to start sliding, so a small vertical wobble
                    // during the hold is still treated as a plain hold.
                    if (!sliding && abs(dy) > slop / 2) sliding = true
                    // Moving up raises the level. With travel 200 and the pointer 50 px above the
                    // start, the level rises by 0.25 before snapping.
                    val next = snapLevel(level + dy / travel)
                    if (up) {
                        if (sliding) slide.value(next, true)
                        // Cleared first so the finally block does not call `release` a second
                        // time.
                        held = false
                        // True when the slider moved or the pointer was released outside the button.
                        release.value(sliding || !inside)
                        return
                    }
                    if (sliding) slide.value(next, false)
                    continue
                }
                change.changedToUp() -> {
                    // An unconsumed release inside the button is a tap.
                    if (!change.isConsumed && inside) {
                        change.consume()
                        tap.value()
                    }
                    return
                }
                // Another handler consumed this change, so this gesture gives up.
                change.isConsumed -> return  // taken by another handler
            }
            val swipe = change.position - start
            if (canMove.value && abs(swipe.x) > slop && abs(swipe.x) > abs(swipe.y)) {
                // A mostly horizontal move past the slop starts a drag.
                change.consume()
                val coords = where.value ?: return
                dragging = true
                // The drag is reported from the original press point in root coordinates, not from
                // where the slop was crossed.
                dragStart.value(coords.localToRoot(start))
                break
            }
        }
        // Drag: follow the pointer until it lifts or disappears.
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null || change.changedToUp()) {
                // Cleared first so the finally block does not call `dragEnd` a second time.
                dragging = false
                dragEnd.value()
                return
            }
            change.consume()
            where.value?.let { dragTo.value(it.localToRoot(change.position)) }
        }
    } finally {
        // However the gesture ends, a held slider is released and a running drag is ended.
        if (held) release.value(true)
        if (dragging) dragEnd.value()
    }
}
