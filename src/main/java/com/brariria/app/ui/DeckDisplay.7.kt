package com.brariria.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.brariria.link.DeckPlayhead
import com.brariria.link.systemMicros
import kotlin.math.abs
import kotlinx.coroutines.delay

/** How long after the last release a preview is kept while no drag is running. */
private const val PREVIEW_HOLD_MS = 1_000L

/** Seek gestures and the seek preview for the cue-row timeline.
 *
 * A tap seeks at once; a drag follows the finger and seeks when it ends. The preview fraction is
 * kept until the player reports, after the release, a position near it, or until
 * [PREVIEW_HOLD_MS] after the release if no drag is running then.
 *
 * @param serial Resets the gesture state when it changes.
 * @param window The slice of the track the waveform on screen shows, used to map finger positions
 *   to track fractions.
 * @param grab When set, taps are ignored and a drag moves relative to the live position instead of
 *   jumping to the finger.
 *
 * With no [seek] there's nothing to drag and the preview is empty.
 */
@Composable
fun seekPreview(
    serial: Int,
    head: DeckPlayhead?,
    durationMs: Int,
    seek: ((fraction: Float, quantised: Boolean) -> Unit)?,
    grab: Boolean = false,
    window: () -> WaveWindow = { WaveWindow.WHOLE },
): SeekPreview {
    var target by remember(serial) { mutableStateOf<Float?>(null) }
    var dragging by remember(serial) { mutableStateOf(false) }
    // The window on screen when the drag started, used to map the finger while the drag lasts.
    var held by remember(serial) { mutableStateOf<WaveWindow?>(null) }
    // Read at gesture time rather than baked into the recomposition that installed the modifier.
    val shown = rememberUpdatedState(window)
    // Stamped with systemMicros, the clock the playhead's at is compared against.
    var releasedAt by remember(serial) { mutableLongStateOf(0L) }
    val send = rememberUpdatedState(seek)

    // With [grab], the drag's offset from the live position, as a track fraction.
    var grabbed by remember(serial) { mutableStateOf<Float?>(null) }
    val playhead = rememberUpdatedState(head)

    // Without seek no effects or gestures are installed.
    if (seek == null) return SeekPreview(null, Modifier)

    // Drop the preview once the player reports, after the release, a position near it.
    LaunchedEffect(head, target, dragging) {
        val phase = target ?: return@LaunchedEffect
        if (dragging) return@LaunchedEffect
        val player = head ?: return@LaunchedEffect
        // Only reports stamped after the release count, so a position from before the seek can't
        // clear the preview at once.
        if (player.at <= releasedAt) return@LaunchedEffect
        if (durationMs <= 0) return@LaunchedEffect
        // A fiftieth of the shown window's length in ms, kept between 50 and 500 ms.
        val epsilon = (shown.value().span * durationMs / 50.0).coerceIn(50.0, 500.0)
        // E.g. a window span of 0.5 over a 200,000 ms track gives 2,000 ms, capped to 500 ms; a
        // span of 0.01 over 240,000 ms gives 48, raised to 50.
        if (abs(player.positionMs - phase.toDouble() * durationMs) < epsilon) target = null
    }

    // Drop the preview a while after the release in case no matching report comes.
    LaunchedEffect(releasedAt) {
        // Zero means no release since the serial last changed.
        if (releasedAt == 0L) return@LaunchedEffect
        delay(PREVIEW_HOLD_MS)
        // Each release restarts this wait; a drag begun within it keeps its preview.
        if (!dragging) target = null
    }

    // With grab no tap detector is installed, so taps are ignored.
    val modifier = if (!grab) {
        Modifier.pointerInput(serial) {
            // Taps map through the window that was on screen at finger-down.
            var pressed = WaveWindow.WHOLE
            detectTapGestures(
                onPress = {
                    pressed = shown.value()
                    awaitRelease()
                },
                onTap = { at ->
                    val fraction = pressed.at(at.x / size.width).coerceIn(0f, 1f)
                    target = fraction
                    releasedAt = systemMicros()
                    send.value?.invoke(fraction, true)
                },
            )
        }
    } else {
        Modifier
    }.pointerInput(serial) {
        // A lift and a cancel end the drag the same way: a grab becomes a target from the live
        // position, and the target is sent.
        fun finish() {
            dragging = false
            held = null
            releasedAt = systemMicros()
            // The grab offset is added to the live position at lift, so playback during the drag
            // counts; it has to be read before grabbed is cleared.
            grabbed?.let { from ->
                target = (liveFraction(durationMs, playhead) + from).coerceIn(0f, 1f)
            }
            grabbed = null
            target?.let { at -> send.value?.invoke(at, true) }
        }
        detectHorizontalDragGestures(
            onDragStart = { from ->
                dragging = true
                val shownWindow = shown.value()
                if (grab) {
                    // Starts at zero so the preview opens at the live position.
                    grabbed = 0f
                } else {
                    held = shownWindow
                    target = shownWindow.at(from.x / size.width)
                }
            },
            onDragEnd = { finish() },
            onDragCancel = { finish() },
        ) { change, drag ->
            change.consume()
            if (grab) {
                // Moving the finger right lowers the offset: e.g. 50 px on a 1,000 px view with
                // span 0.2 gives −0.01.
                grabbed = (grabbed ?: 0f) - drag / size.width * shown.value().span
            } else {
                // Maps with the held window, or with the one on screen now if none is held.
                val window = held ?: shown.value()
                target = window.at(change.position.x / size.width)
            }
        }
    }

    // Local copy so the null check holds for the delegated state.
    val lift = grabbed
    val shownFraction = if (lift != null) {
        (liveFraction(durationMs, playhead) + lift).coerceIn(0f, 1f)
    } else {
        target
    }
    return SeekPreview(shownFraction, modifier, held)
}
