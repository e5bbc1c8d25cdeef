package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * One press on a knob. A vertical drag turns it, [travel] covering the range from [lo] to 1; each move
 * is sent as it happens and the last value is committed when the press ends, however it ends. On a
 * [bipolar] knob, a press that follows a short tap within [doubleTap] resets it to 0 and swallows the
 * rest of that press.
 */
internal suspend fun AwaitPointerEventScope.knobGesture(
    bipolar: Boolean,
    lastTap: Ref.LongRef,
    doubleTap: Long,
    input: Input,
    id: Int,
    travel: Float,
    lo: Float,
    snap: (Float) -> Float,
    slop: Float,
    now: () -> Float,
    local: MutableFloatState,
    dragging: MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    down.consume()
    // A lastTap of 0 means no tap is pending.
    if (bipolar && lastTap.element != 0L && down.uptimeMillis - lastTap.element < doubleTap) {
        lastTap.element = 0L
        input(id, 0f, /* end = */ true)
        // Swallow everything until every pointer is lifted.
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
            if (!event.changes.any { it.pressed }) return
        }
    }

    var raw = now()
    var moved = false
    var went = 0f
    var upAt = down.uptimeMillis
    local.floatValue = now()
    dragging.value = true
    try {
        while (true) {
            // A vanished pointer ends the drag like a release, and the finally block still
            // commits.
            val c = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            upAt = c.uptimeMillis
            if (!c.pressed) break
            val dy = c.position.y - c.previousPosition.y
            c.consume()
            if (dy == 0f) continue
            moved = true
            went += abs(dy)
            // Upward motion has negative dy and raises the value. With lo 0 and travel 200, a 50
            // px upward drag adds 0.25.
            raw = (raw - dy / travel * (1f - lo)).coerceIn(lo, 1f)
            // Snapping is applied to the shown value only; raw keeps the unsnapped position so
            // small moves still add up.
            local.floatValue = snap(raw)
            input(id, local.floatValue, /* end = */ false)
        }
    } finally {
        // Runs however the press ends, so a turned value is committed and the knob is no longer
        // marked as dragging.
        if (moved) input(id, local.floatValue, /* end = */ true)
        dragging.value = false
        // A short press that barely moved is remembered as a tap for the next press.
        lastTap.element = if (went < slop && upAt - down.uptimeMillis < doubleTap) upAt else 0L
    }
}
