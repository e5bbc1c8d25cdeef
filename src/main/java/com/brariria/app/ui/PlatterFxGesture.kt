package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.brariria.link.Role

/**
 * The platter's FX gesture: a touch on the platter flips the effect.
 */
internal suspend fun AwaitPointerEventScope.platterFxGesture(
    deck: Role,
    onNow: State<Boolean>,
    mine: MutableState<Boolean>,
    send: State<Input>,
    flip: (Role, State<Boolean>, MutableState<Boolean>, State<Input>) -> Unit,
) {
    // Consuming the down keeps other handlers from also reacting to this touch; the flip runs once
    // per press.
    awaitFirstDown().consume()
    flip(deck, onNow, mine, send)
}
