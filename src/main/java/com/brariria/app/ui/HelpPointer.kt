package com.brariria.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The [helpTarget] hover body: keep a show task pending while hovering, and withdraw our
 *  tip on a press, scroll or exit.
 *
 *  Initial pass sees pointer events before the target does, so a press on this control
 *  withdraws the tip and cancels any pending show before the control handles it. */
internal suspend fun AwaitPointerEventScope.helpPointer(
    key: Any?,
    scope: CoroutineScope,
    position: Array<LayoutCoordinates?>,
    words: State<String>,
) {
    var showTask: Job? = null
    // Clears the pending show as well as the tip, so a cancelled countdown cannot surface a tip
    // later.
    fun stop() {
        showTask?.cancel()
        showTask = null
        HelpTip.hide(key)
    }
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: continue
        // Enter/Move arm the countdown; a press, scroll or leave withdraws it.
        when (event.type) {
            PointerEventType.Enter, PointerEventType.Move -> Unit
            PointerEventType.Press, PointerEventType.Exit, PointerEventType.Scroll -> {
                stop(); continue
            }
            else -> continue
        }
        // A drag never surfaces a tip, not even one shown before it began.
        if (event.changes.any { it.pressed }) { stop(); continue }
        // Our tip is already up for this key, so further moves must not restart the countdown or
        // move the tip.
        if (HelpTip.owner === key) continue
        // Each move replaces the pending show, so the tip appears only after the pointer rests for
        // a full second.
        showTask?.cancel()
        // Captured now: the position is local to the target and is turned into window coordinates
        // only when the delay ends.
        val at = change.position
        showTask = scope.launch {
            delay(1000L)
            val c = position[0]
            // The target may have left the layout during the delay; without this check
            // positionInWindow would be read on detached coordinates.
            if (c == null || !c.isAttached) return@launch
            val o = c.positionInWindow()
            if (!BoothKeys.blocked()) {
                HelpTip.show(key, words.value, IntOffset((o.x + at.x).toInt(), (o.y + at.y).toInt()))
            }
        }
    }
}
