package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.brariria.link.Control
import com.brariria.link.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Booth mixer balance slider (mixer control 1, −1…1), with its values passed through a snap function. */
@Composable
private fun boothMixerBalance(values: Map<Int, Float>, input: Input) {
    val c = Palette.mixer
    StateSlider(Control.id(Role.MIXER, 1), values, input, c, -1f..1f, snapTo = ::snapBalance)
}

@Composable
private fun boothMixerLevel(values: Map<Int, Float>, input: Input) {
    val c = Palette.mixer
    StateSlider(Control.id(Role.MIXER, 4), values, input, c, 0f..1f)
}

// Two 4dp mixer meter bars along the top and bottom edges. Reading the meter frame makes the canvas
// redraw on every new frame.
private fun boothMixerNeedles(meters: Meters, canvas: DrawScope) {
    meters.frame
    val bar = with(canvas) { 4.dp.toPx() }
    drawMeter(canvas, meters.needles[2], Palette.mixer, Offset(0f, 0f), Size(canvas.size.width, bar), false, stroke = with(canvas) { 1.5.dp.toPx() })
    // The bottom bar starts one bar height above the edge. For example, at 2x density the bar is
    // 8px, so on a 100px canvas it starts at y=92.
    drawMeter(canvas, meters.needles[3], Palette.mixer, Offset(0f, canvas.size.height - bar), Size(canvas.size.width, bar), false, stroke = with(canvas) { 1.5.dp.toPx() })
}

// The gain trim with mouse-wheel scrolling turned off.
@Composable
private fun gainReadoutTrim(deck: Role, values: Map<Int, Float>, input: Input) {
    CompositionLocalProvider(LocalWheelScrolls provides false) {
        GainTrim(deck, values, input)
    }
}

/** Round a knob value to its nearest 1/24. */
private fun snapTo24th(it: Float): Float = (Math.rint((it * 24).toDouble()).toFloat() / 24)

// Gain/trim change: the knob value is sent scaled by 12.
private fun gainTrimChange(input: Input, id: Int, v: Float, done: Boolean) = input(id, v * 12f, done)

/**
 * This is the lowest echo length index, the first ECHO_BEATS entry.
 */
private const val echoLengthMin = 0

/** The echo slider on control 2 of the deck's echo block, 0…1. */
@Composable
private fun echoSlider(deck: Role, values: Map<Int, Float>, input: Input, color: Color) {
    StateSlider(Control.echo(deck, 2), values, input, color, 0f..1f, initialValue = 0.5f)
}

// Press: remember whether the button was lit, send 2 if it wasn't, and start the long-press timer.
// Release: stop the timer, then send 1 for a short press on an unlit button, otherwise 0.
private fun echoPressed(input: Input, on: Int, scope: CoroutineScope, litNow: State<Boolean>, wasOn: MutableState<Boolean>, holding: MutableState<Boolean>, longPress: Long, hold: MutableState<Job?>, down: Boolean) {
    if (down) {
        // Snapshot the lit state at press time. The release branch must decide from this value,
        // not from whatever litNow shows by then.
        wasOn.value = litNow.value; holding.value = false
        if (!wasOn.value) input(on, 2f, true)
        hold.value = scope.launch(block = echoControlsHold(longPress, holding))
    } else {
        // Cancel before reading holding, so a timer that has not yet run cannot count this press
        // as a hold.
        hold.value?.cancel()
        // A 1 goes out only when the press was short and the button was unlit at press time. A
        // long hold, or a press on an already-lit button, ends with 0.
        input(on, if (!holding.value && !wasOn.value) 1f else 0f, true)
    }
}

// Step the echo length index up by one while it is below the last ECHO_BEATS entry.
private fun echoLengthUp(length: Int, input: Input, lengthId: Int, edge: Boolean) { if (edge && length < Control.ECHO_BEATS.size - 1) input(lengthId, (length + 1).toFloat(), true) }

// Step the echo length index down by one while it is above the minimum.
private fun echoLengthDown(length: Int, input: Input, lengthId: Int, edge: Boolean) { if (edge && length > echoLengthMin) input(lengthId, (length - 1).toFloat(), true) }

/**
 * The holding flag is set only if the job was not cancelled before longPress elapsed. A release
 * that comes earlier leaves holding false.
 */
private fun echoControlsHold(longPress: Long, holding: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = { delay(longPress); if (isActive) holding.value = true }

// Cancel the pending hold and send 0 unless the button was already lit when pressed.
private fun echoHoldStop(input: Input, on: Int, hold: MutableState<Job?>, wasOn: MutableState<Boolean>) {
    hold.value?.cancel()
    // A button lit at press time gets no 0 here.
    if (!wasOn.value) input(on, 0f, true)
}
