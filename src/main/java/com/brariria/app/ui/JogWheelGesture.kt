package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.brariria.link.DeckPlayhead
import com.brariria.link.systemMicros

import kotlin.math.PI
import kotlin.math.atan2

/**
 * The jog wheel's turn gesture.
 */
internal suspend fun AwaitPointerEventScope.jogWheelGesture(
    bending: MutableState<Boolean>,
    shown: () -> Float,
    held: MutableState<Float?>,
    report: () -> (delta: Float, resume: Boolean?, bending: Boolean, at: Long) -> Unit,
    rimAngle: MutableFloatState,
    head: () -> DeckPlayhead,
    letGo: MutableState<Pair<Float, Long>?>,
    stamp: (Long) -> Long,
    musicAngle: (DeckPlayhead) -> Float,
) {
    val down = awaitFirstDown()
    val c = Offset(size.width / 2f, size.height / 2f)
    var last = atan2(down.position.y - c.y, down.position.x - c.x)
    // A down beyond 0.7 of the radius bends the rim; inside it takes hold of the wheel.
    val isBend = (down.position - c).getDistance() > size.width / 2f * 0.7f
    if (isBend) {
        bending.value = true
    } else { // inner wheel: take hold at the shown angle
        held.value = shown()
        report()(0f, true, false, stamp(down.uptimeMillis))
    }
    var upAt: Long? = null
    try {
        while (true) {
            val event = awaitPointerEvent()
            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) { // lifted: remember when
                upAt = stamp(ch.uptimeMillis)
                break
            }
            val a = atan2(ch.position.y - c.y, ch.position.x - c.x)
            // Angle step since the last event, wrapped into [-π, π] so crossing the ±π seam counts
            // as a small turn, not a near-full one.
            var d = a - last
            if (d > PI) d -= 2f * PI.toFloat()
            if (d < -PI) d += 2f * PI.toFloat()
            last = a
            if (d != 0f) {
                if (isBend) {
                    rimAngle.floatValue = (rimAngle.floatValue + d) % (2f * PI.toFloat())
                } else {
                    // A null hold falls back to the shown angle, so the first move starts from
                    // where the wheel appears.
                    held.value = (held.value ?: shown()) + d
                }
                // Report the step in turns, so a quarter turn of π/2 radians becomes 0.25.
                report()((d / (2.0 * PI)).toFloat(), null, isBend, stamp(ch.uptimeMillis))
            }
            ch.consume()
        }
    } finally { // release runs however the gesture ends
        letGo.value = held.value?.let { angle ->
            val h = head()
            // Offset of the released angle from the music's angle, wrapped into [-π, π]; a null
            // hold leaves letGo null.
            var offset = (angle - musicAngle(h)) % (2f * PI.toFloat())
            if (offset > PI) offset -= 2f * PI.toFloat()
            if (offset < -PI) offset += 2f * PI.toFloat()
            Pair(offset, systemMicros())
        }
        held.value = null
        bending.value = false
        // A rim bend never took hold, so only an inner grab reports the resume as false, at the
        // lift time or now.
        if (!isBend) report()(0f, false, false, upAt ?: systemMicros())
    }
}
