package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.floor

/**
 * The stroke drawn across the stem faders. A press claims the stroke only once it has rested
 * for a moment without moving past the slop; from then on it owns every event until the
 * release, setting the level of each targeted row it sweeps over, and the release commits
 * the levels of the rows it drew.
 */
suspend fun AwaitPointerEventScope.stemFaderGesture(
    haptics: HapticFeedback,
    drawn: SnapshotStateMap<Int, Float>,
    targets: State<List<Int>>,
    fader: MutableState<LayoutCoordinates?>,
    column: MutableState<LayoutCoordinates?>,
    mirrored: State<Boolean>,
    stroking: MutableState<Boolean>,
    send: State<Input>,
) {
    // Listens on the initial pass without requiring an unconsumed press, so the hold is watched
    // before children see the events.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val mouse = down.type == PointerType.Mouse
    // A mouse press without the primary button is not a stroke.
    if (mouse && !currentEvent.buttons.isPrimaryPressed) return
    // A mouse stays put, so it gets almost no slop; touch gets the platform's.
    val slop = if (mouse) 1f else viewConfiguration.touchSlop
    // The hold: a move past the slop, a release or a consumed change before it ends leaves
    // the press alone.
    val holdAt = down.uptimeMillis + 350L
    var at = down.position
    while (true) {
        // Falls back to the press time before any later event has arrived.
        val now = currentEvent.changes.firstOrNull()?.uptimeMillis ?: down.uptimeMillis
        // The wait is bounded by the time left until the hold ends, at least 1 ms; a timeout means
        // the press rested long enough and claims the stroke.
        val event = withTimeoutOrNull((holdAt - now).coerceAtLeast(1)) { awaitPointerEvent() } ?: break
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed || change.isConsumed) return
        if ((change.position - down.position).getDistance() > slop) return
        at = change.position
    }
    val rowHeight = STEM_FADER_ROW.toPx()
    // The rest must be on a row that has a target.
    if (targets.value.getOrNull(rowAt(rowHeight, at.y)) == null) return
    val box = fader.value?.takeIf { it.isAttached } ?: return
    val columnCoordinates = column.value?.takeIf { it.isAttached } ?: return
    // The thumb's horizontal travel, expressed in the column's coordinates.
    val left = columnCoordinates.localPositionOf(box, Offset.Zero).x
    val inset = STEM_FADER_THUMB.toPx() / 2
    val start = left + inset
    val end = left + box.size.width - inset
    // A fader narrower than the thumb has no travel, and would divide by zero in level.
    if (end <= start) return
    // A rest outside the fader's width is not a stroke.
    if (at.x < left || at.x > left + box.size.width) return
    val flip = mirrored.value
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    stroking.value = true
    try {
        draw(drawn, rowHeight, targets, start, end, flip, send, at, at)
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Losing the pointer ends the stroke; the finally block still commits what was drawn.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Once claimed, every change is consumed so nothing beneath acts on the stroke.
            change.consume()
            // Draws from the previous position, so a fast move still fills every row it crossed.
            draw(drawn, rowHeight, targets, start, end, flip, send, at, change.position)
            at = change.position
            // The stroke ends on release, or when a mouse's primary button is let go.
            if (!change.pressed || mouse && !event.buttons.isPrimaryPressed) break
        }
    } finally {
        // Commits the level of every drawn row whose stem is still a target.
        for (id in drawn.keys) if (id in targets.value.toSet()) send.value(id, drawn[id]!!, true)
        // Clearing here keeps the next stroke from recommitting these rows.
        drawn.clear()
        stroking.value = false
    }
}

/** Which stem row the offset [y] sits on, unclamped.
 *
 * Written with [floor] rather than truncating, so an offset above the first row gives a
 * negative row instead of row 0. */
private fun rowAt(rowHeight: Float, y: Float): Int = floor(y / rowHeight).toInt()

/** The level for horizontal offset [x] along the [start]..[end] span, mirrored when [flip]. */
private fun level(start: Float, end: Float, flip: Boolean, x: Float): Float {
    // For example, start 10, end 110, x 60 gives 0.5 before snapping.
    val level = (x - start) / (end - start)
    return snapLevel(if (flip) 1f - level else level)
}

/** Lays a stroke from [from] to [to] across the rows it sweeps over (see [strokeRows]). */
private fun draw(
    drawn: SnapshotStateMap<Int, Float>,
    rowHeight: Float,
    targets: State<List<Int>>,
    start: Float,
    end: Float,
    flip: Boolean,
    send: State<Input>,
    from: Offset,
    to: Offset,
) {
    for ((row, x) in strokeRows(rowAt(rowHeight, from.y), from.x, rowAt(rowHeight, to.y), to.x, targets.value.size)) {
        val id = targets.value.getOrNull(row) ?: continue
        val level = level(start, end, flip, x)
        // Sends only changed levels, so small moves within one snap step send nothing.
        if (drawn[id] != level) {
            drawn[id] = level
            send.value(id, level, false)
        }
    }
}
