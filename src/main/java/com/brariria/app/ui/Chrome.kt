package com.brariria.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** How long the bars stay up before they hide again. */
const val BAR_LINGER_MS = 3000L

/** How long a lift has to stay lifted before the bars rest again. */
private const val SETTLE_MS = 500L

/**
 * Whether the bars may hide at all. When false, [AutoHideBars] keeps them up.
 */
var topBarHides = true

/**
 * The window's bars, hiding together.
 */
private class Bars {
    /** Touches currently down on the bars. */
    var touches by mutableIntStateOf(0)

    /** Raised while a pointer is down anywhere over the chrome. */
    var down by mutableStateOf(false)

    /** Non-zero while the bars are out of sight. */
    var hidden by mutableIntStateOf(0)

    /** A downward [pull] at the top of the content; past [over] it brings the bars back. */
    fun overscroll(pull: Float, over: Float) {
        if (!topBarHides) return

        // Any pull past over shows the bars at once; smaller pulls do nothing and are not
        // remembered here.
        if (pull > over) hidden = 0
    }

    /** The bars go back out of sight, but only once nothing is touching them. */
    fun lapse() {
        if (!topBarHides) return
        if (touches == 0 && !down) hidden = 1
    }
}

/**
 * The [top] bar and the optional [picker] over the window, hiding together; the [content]
 * fills the rest.
 */
@Composable
fun AutoHideBars(
    enabled: Boolean,
    top: @Composable () -> Unit,
    picker: @Composable (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    // The global topBarHides overrides the caller, so the bars never hide while it is false.
    val enabled = enabled && topBarHides
    val bars = remember { Bars() }
    val density = LocalDensity.current
    val over = with (density) { 56.dp.toPx() }
    val edge = with (density) { 32.dp.toPx() }
    // The nested-scroll connection and the pointer gesture are created once, so they read enabled
    // through this updated state instead of capturing the first value.
    val live by rememberUpdatedState(enabled)

    val hidden = bars.hidden
    val touches = bars.touches

    LaunchedEffect(enabled, hidden, touches) {
        // While the bars are up, the effect restarts whenever enabled, hidden or touches change,
        // so each touch ending or a reappearance starts a fresh linger of BAR_LINGER_MS. When
        // disabled or already hidden there is no linger.
        if (enabled && bars.hidden == 0) delay(BAR_LINGER_MS)

        // Wait until no pointer has been down for a moment.
        while (true) {
            // A press that is still down keeps the bars from lapsing; the loop exits only after
            // down has stayed false for a full SETTLE_MS, so a quick lift and press again restarts
            // the wait.
            snapshotFlow { bars.down }.first { !it }
            delay(SETTLE_MS)
            if (!bars.down) break
        }

        // Turning the feature off forces the bars back into view; otherwise they only lapse if
        // they are still showing.
        if (!enabled) bars.hidden = 0 else if (bars.hidden == 0) bars.lapse()
    }

    // Pulling the content down past its top brings the bars back.
    val overscroll = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Only a user drag that the content could not consume, pulling downward, counts; a
                // fling's leftover motion does not bring the bars back.
                if (live) if (source == NestedScrollSource.UserInput)
                    if (available.y > 0f) bars.overscroll(available.y, over)

                // Nothing is consumed here, so parents still see the full overscroll.
                return Offset.Zero
            }
        }
    }

    // The gesture on the Column catches presses anywhere on the panel, bars included.
    // The content sits in a weighted child so its overscroll can be watched.
    Column(Modifier.pointerInput(Unit) {
        awaitEachGesture {
            // Unconsumed is not required, so presses the content or bars handle still mark the
            // chrome as down.
            val first = awaitFirstDown(requireUnconsumed = false)
            bars.down = true

            // A drag that starts within [edge] of the top pulls the bars back out.
            val fromEdge = first.position.y < edge
            var pull = 0f

            try {
                do {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == first.id }

                    if (live && fromEdge && change != null) {
                        // The pull accumulates across events, so 20 px then 40 px gives 60 px,
                        // which passes a 56 dp threshold at density 1.
                        pull += change.positionChange().y
                        if (pull > 0f) bars.overscroll(pull, over)
                    }
                } while (event.changes.any { it.pressed })
            } finally {
                // Cleared in finally, so a cancelled gesture cannot leave the bars stuck up.
                bars.down = false
            }
        }
    }) {
        AnimatedVisibility(
            visible = bars.hidden == 0,
            enter = expandVertically(expandFrom = Alignment.Top) + slideInVertically { -it },
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + slideOutVertically { -it },
        ) {
            Touched(bars, top)
        }

        if (picker != null) Touched(bars, picker)

        // Weighted so the content takes all space the bars leave, growing as they hide.
        Column(Modifier.weight(1f).nestedScroll(overscroll)) {
            content()
        }
    }
}

/**
 * Counts the touches on [content] without consuming them, so a thumb resting on a bar
 * keeps the bars up.
 */
@Composable
private fun Touched(bars: Bars, content: @Composable () -> Unit) {
    Box(Modifier.pointerInput(Unit) {
        awaitEachGesture {
            // Watched in the Initial pass, so presses the bar's own buttons consume still count.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            bars.touches++

            try {
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                } while (event.changes.any { it.pressed })
            } finally {
                // Decremented in finally so cancellation cannot leave touches above zero, which
                // would keep the bars up forever.
                bars.touches--
            }
        }
    }) {
        content()
    }
}
