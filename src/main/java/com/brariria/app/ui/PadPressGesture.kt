package com.brariria.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.IntOffset

/** PAD PRESS GESTURE: A PRESS HOLDS THE PAD DOWN AND REPORTS PRESS AND RELEASE.
 *  A SECONDARY PRESS ANCHORS THE MENU AT THE PRESS POINT.
 *  A SHIFT+PRESS RUNS THE ALTERNATE ACTION INSTEAD. */
internal class PadPressGesture(
    // Delegate that holds the optional alternate action; the menu only opens when it is set.
    private val otherDelegate:        State<(() -> Unit)?>,
    // Delegate that holds the menu anchor position written on a secondary press.
    private val menuDelegate:         MutableState<IntOffset>,
    // Delegate that holds whether the pad is held down.
    private val downDelegate:         MutableState<Boolean>,
    // Delegate that holds the report callback invoked on press and release.
    private val reportDelegate:       State<(Boolean) -> Unit>,
    // Delegate that holds the optional cancel callback used when the gesture ends without the pointer lifting.
    private val cancelDelegate:       State<(() -> Unit)?>
) {

    /** INVOKE: DRIVE ONE PAD-PRESS GESTURE TO COMPLETION INSIDE THE POINTER SCOPE. */
    suspend operator fun AwaitPointerEventScope.invoke() {
        // ROUTE SECONDARY PRESS TO THE MENU; ANYTHING ELSE FALLS THROUGH TO THE PAD PRESS.
        val down  = awaitFirstDown()
        // The buttons come from the current event, not the down change, because the change alone
        // does not say which button was pressed.
        val event = currentEvent
        if (event.buttons.isSecondaryPressed) {
            // Without an alternate action no menu opens, yet the secondary press is still
            // swallowed until every pointer lifts.
            if (otherDelegate.value != null) {
                // WRITE ANCHOR POSITION TO DELEGATE STATE SO THE MENU OPENS HERE.
                menuDelegate.value = IntOffset(down.position.x.toInt(), down.position.y.toInt())
            }
            // WAIT UNTIL EVERY POINTER IS UP.
            do {
                val up = awaitPointerEvent()
            } while (up.changes.any { it.pressed })
            return
        }
        // SHIFT+PRESS TRIGGERS THE ALTERNATE ACTION VIA DELEGATE.
        val keyboard     = event.keyboardModifiers
        // Shift is ignored when there is no alternate action, so the press falls back to a normal
        // pad press.
        val shiftOverOther = keyboard.isShiftPressed && otherDelegate.value != null
        if (shiftOverOther) {
            otherDelegate.value?.invoke()
        } else {
            // The held state is set before the report, so the callback already sees the pad as
            // down.
            downDelegate.value = true
            reportDelegate.value.invoke(true)
        }
        // HOLD UNTIL UP.
        var lifted = false
        // The finally also runs when the coroutine is cancelled mid-hold, so a pad pressed here is
        // never left stuck down.
        try {
            do {
                val up = awaitPointerEvent()
            } while (up.changes.any { it.pressed })
            // This is only reached when every pointer is up; cancellation skips it and leaves
            // lifted false.
            lifted = true
        } finally {
            // ALTERNATE ACTION NEVER PRESSED THE PAD, SO THERE IS NOTHING TO RELEASE.
            if (!shiftOverOther) {
                downDelegate.value = false
                // A GESTURE THAT ENDS WITHOUT THE POINTER LIFTING GOES TO CANCEL WHEN ONE IS SET;
                // OTHERWISE THE RELEASE IS REPORTED.
                val cancel = cancelDelegate.value
                // With no cancel callback, an interrupted hold is still reported as a release.
                if (cancel != null && !lifted) cancel.invoke() else reportDelegate.value.invoke(false)
            }
        }
    }
}
