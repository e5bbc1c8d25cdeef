package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun Knob(
    id: Int,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    size: Dp,
    bipolar: Boolean,
    default: Float,
    snap: (Float) -> Float,
) {
    var dragging by remember { mutableStateOf(false) }
    var local by remember { mutableFloatStateOf(0f) }
    val shared = values[id] ?: default
    // The gesture coroutine outlives recompositions, so it reads the latest shared value through
    // this rather than the value captured when it started.
    val now by rememberUpdatedState(shared)
    val lo = if (bipolar) -1f else 0f
    val doubleTap = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // While dragging, the arc follows the finger locally instead of waiting for the shared map to
    // catch up.
    val shown = if (dragging) local else shared
    Canvas(
        Modifier
            .size(size)
            .pointerInput(id, bipolar) {
                // One full travel covers the whole range. Unipolar goes from 0 to 1 over 220dp up;
                // bipolar goes from -1 to 1, so 110dp moves it from 0 to 1.
                val travel = 220.dp.toPx()
                // This survives across gestures but restarts when id or bipolar changes.
                var lastTap = 0L
                val slop = viewConfiguration.touchSlop
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val tapAt = System.currentTimeMillis()
                    // A second tap within the double-tap timeout resets the control.
                    if (tapAt - lastTap < doubleTap) {
                        // Clearing lastTap keeps a third quick tap from counting as another
                        // double-tap.
                        input.jogReset(id); lastTap = 0L
                        // This returns before dragging is set, so a reset gesture sends no jog or
                        // commit.
                        return@awaitEachGesture
                    } else lastTap = tapAt
                    val startY = down.position.y
                    val startVal = now
                    var live = startVal
                    local = startVal
                    dragging = true
                    down.consume()
                    var prev = startY
                    while (true) {
                        // If the pointer leaves the event, the loop ends and still commits below.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        val post = change.position.y
                        // While still tapping under slop, swallow sub-slop wobble so it doesn't move.
                        if (abs(post - startY) < slop && abs(post - prev) < slop) {
                            change.consume(); continue
                        }
                        prev = post
                        // Dragging up raises the value; one full travel spans the whole range.
                        live = (startVal + (startY - post) / travel * (1f - lo))
                            .coerceIn(lo, 1f)
                        local = live
                        // Only the outgoing value is snapped; live stays continuous so the drag
                        // doesn't stick at snap points.
                        val snapped = snap(live)
                        if (bipolar) input.jogX(id, snapped) else input.jogY(id, snapped)
                        change.consume()
                    }
                    // Commit the value once, on finger-up.
                    input.jogCommit(id)
                    dragging = false
                }
            }
    ) {
        // Dim full ring, then the value arc in the control's color.
        val sweepMax = 270f
        val stroke = Stroke(4.dp.toPx())
        drawArc(color.copy(alpha = .25f), startAngle = 135f, sweepAngle = sweepMax, useCenter = false, style = stroke)
        if (bipolar) {
            // Bipolar knobs grow from the top centre in either direction.
            drawArc(color, startAngle = 270f, sweepAngle = shown * sweepMax / 2f, useCenter = false, style = stroke)
        } else {
            // This starts at 135° and runs clockwise; 0.5 sweeps 135°.
            drawArc(color, startAngle = 135f, sweepAngle = shown * sweepMax, useCenter = false, style = stroke)
        }
    }
}

@Composable
private fun VerticalFader(
    id: Int,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    modifier: Modifier,
) {
    // Slider-on-tap, vertical: the value snaps to the touch position when you press
    // (no drag, no offset), then a drag tweaks freely; input dispatch is throttled.
    // y=0 (top) → value 1; y=height (bottom) → value 0. Cap travel is inset so the
    // cap stays inside the track at both ends.
    var dragging by remember { mutableStateOf(false) }
    var localVal by remember { mutableFloatStateOf(0f) }
    // A missing value shows the cap at the top.
    val serverVal = values[id] ?: 1f
    val sharedVal by rememberUpdatedState(serverVal)
    val display = if (dragging) localVal else serverVal
    Canvas(
        modifier
            .fillMaxHeight()
            .pointerInput(id) {
                val capPx = 22.dp.toPx() // = cap height, so coord range fits the travel
                awaitEachGesture {
                    val first = awaitFirstDown()
                    // With height 222dp and a 22dp cap, y=11dp maps to 1, y=211dp maps to 0, and
                    // y=111dp maps to 0.5.
                    fun vAt(y: Float) =
                        (1f - ((y - capPx / 2f) / (size.height - capPx)).coerceIn(0f, 1f))
                    localVal = vAt(first.position.y)
                    dragging = true
                    input.jogCommit(id)
                    val down = first.id
                    var lastEmit = 0L
                    var lastAcc = sharedVal
                    while (true) {
                        val ev = awaitPointerEvent()
                        val ch = ev.changes.firstOrNull { it.id == down } ?: break
                        if (!ch.pressed) break
                        localVal = vAt(ch.position.y)
                        val now = System.currentTimeMillis()
                        // This dispatches at most once per 33 ms, and only when the value changed.
                        if (localVal != lastAcc && now - lastEmit >= 33) {
                            lastEmit = now
                            lastAcc = localVal
                            input.jogCommit(id)
                        }
                        ch.consume()
                    }
                    input.jogCommit(id) // final exact value on release
                    dragging = false
                }
            }
    ) {
        val w = size.width
        val h = size.height
        val cap = 22.dp.toPx()
        val travel = h - cap
        // Cap top edge: 0 → value 1, h - capPx → value 0.
        val capTop = (1f - display.coerceIn(0f, 1f)) * travel
        // Bare knob cap: flat, off-white, positioned by (dragged) value; no track.
        drawRoundRect(
            color = Color(0xFFDDD7CC),
            topLeft = Offset(0f, capTop),
            size = Size(w, cap),
            cornerRadius = CornerRadius(5.dp.toPx())
        )
        // A centre line across the cap, inset 10px at each side.
        drawLine(
            color,
            Offset(10f, capTop + cap / 2f),
            Offset(w - 10f, capTop + cap / 2f),
            3.dp.toPx()
        )
    }
}
