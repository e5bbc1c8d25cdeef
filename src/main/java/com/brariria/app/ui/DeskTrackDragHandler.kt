package com.brariria.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.Role

/**
 * Connects one track row's drag gestures to the shared LoadDrag state so the track can be dropped
 * onto a deck.
 */
internal class DeskTrackDragHandler(
    private val t: Track,
    private val origin: MutableState<Offset>,
    private val now: State<Map<Int, Float>>,
    private val load: State<(Role) -> Unit>,
) : PointerInputEventHandler {
    /**
     * Gesture positions are local to the row, so origin is added to put them in the same space as
     * the drop targets.
     */
    override suspend fun PointerInputScope.invoke() {
        // detectDragGestures suspends until the pointer scope is cancelled, so the finally block
        // runs when the row leaves composition mid-drag.
        try {
            detectDragGestures(
                onDragStart = { o -> LoadDrag.start(t, origin.value + o) { Control.canLoad(it, now.value) } },
                onDrag = { change, _ -> LoadDrag.move(origin.value + change.position) },
                onDragEnd = {
                    val role = LoadDrag.drop()
                    if (role != null && Control.canLoad(role, now.value)) load.value(role)
                },
                onDragCancel = { LoadDrag.cancel() },
            )
        } finally {
            // Drop a drag left over from this row if the gesture ends abnormally.
            if (LoadDrag.track?.id == t.id) LoadDrag.cancel()
        }
    }
}
