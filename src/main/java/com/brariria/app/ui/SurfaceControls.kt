package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Control
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import kotlin.jvm.internal.Ref
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.isShiftPressed

private val CAP_W = 18.dp

@Composable
fun StateSlider(
    id: Int,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    range: ClosedFloatingPointRange<Float>,
    snap: (Float) -> Float = { it },
    enabled: Boolean = true,
    reset: Float = if (range.start < 0f) 0f else range.endInclusive,
    ticks: List<Float> = emptyList(),
    initialValue: Float = 0f,
) {
    // Holds the value being dragged so the fader follows the finger instead of waiting for
    // values[id] to catch up.
    var dragging by remember { mutableStateOf(false) }
    var last by remember { mutableFloatStateOf(0f) }
    // If the control is disabled mid-drag, drop the local value so the shown value falls back to
    // values[id].
    LaunchedEffect(enabled) { if (!enabled) dragging = false }
    if (LocalBooth.current) {
        BoothFader(
            if (dragging && enabled) last else values[id] ?: initialValue,
            range.start, color, reset, ticks, snap, enabled,
        ) { v, done ->
            dragging = !done
            last = v
            input(id, v, done)
        }
        return
    }
    Slider(
        value = if (dragging && enabled) last else values[id] ?: initialValue,
        onValueChange = { raw ->
            snap(raw).let {
                dragging = true
                last = it
                input(id, it, false)
            }
        },
        enabled = enabled,
        valueRange = range,
        onValueChangeFinished = {
            if (dragging && enabled) input(id, last, true)
            dragging = false
        },
        colors = SliderDefaults.colors(
            thumbColor = color,
            activeTrackColor = color,
            disabledThumbColor = color.copy(alpha = 0.5f),
            disabledActiveTrackColor = color.copy(alpha = 0.5f),
        ),
    )
}

private fun DrawScope.drawBoothFader(
    value: Float,
    lo: Float,
    lit: Color,
    ticks: List<Float>,
) {
    val cap = CAP_W.toPx()
    val travel = size.width - cap
    val cy = size.height / 2
    val track = 4.dp.toPx()
    drawRoundRect(
        color = Palette.ground,
        topLeft = Offset(0f, cy - track / 2),
        size = Size(size.width, track),
        cornerRadius = CornerRadius(2.dp.toPx()),
    )
    val tickH = 22.dp.toPx()
    for (t in ticks) {
        // Ticks are placed at the cap's centre, so a tick lines up with the centre mark when value
        // equals it.
        val tx = (t - lo) / (1f - lo) * travel + cap / 2
        drawRect(
            color = Palette.line,
            topLeft = Offset(tx - 0.5.dp.toPx(), cy - tickH / 2),
            size = Size(1.dp.toPx(), tickH),
        )
    }
    // Maps lo..1 onto the cap's left edge over 0..travel; with lo = -1, a value of 0 puts the cap
    // at travel / 2.
    val x = ((value - lo) / (1f - lo)).coerceIn(0f, 1f) * travel
    val corner = CornerRadius(4.dp.toPx())
    drawRoundRect(
        color = Palette.surface3,
        topLeft = Offset(x, 0f),
        size = Size(cap, size.height),
        cornerRadius = corner,
    )
    // The stroke is inset by half its width so the outline stays inside the cap.
    val line = 1.dp.toPx()
    drawRoundRect(
        color = Palette.line,
        topLeft = Offset(x + line / 2, line / 2),
        size = Size(cap - line, size.height - line),
        cornerRadius = corner,
        style = Stroke(width = line),
    )
    val mark = 2.dp.toPx()
    drawRect(
        color = lit,
        topLeft = Offset(x + cap / 2 - mark / 2, cy - tickH / 2),
        size = Size(mark, tickH),
    )
}

@Composable
fun BoothFader(
    value: Float,
    lo: Float,
    color: Color,
    reset: Float,
    ticks: List<Float> = emptyList(),
    snap: (Float) -> Float = { it },
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    set: (Float, Boolean) -> Unit,
) {
    // The gesture and wheel handlers outlive recompositions; these keep them reading current
    // arguments without restarting them.
    val now = rememberUpdatedState(value)
    val live = rememberUpdatedState(enabled)
    val send = rememberUpdatedState(set)
    val snapping = rememberUpdatedState(snap)
    val rest = rememberUpdatedState(reset)
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(34.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .onWheel(enabled) { dy ->
                var v = (now.value + dy / 300f * (1f - lo)).coerceIn(lo, 1f)
                val stuck = now.value <= lo || now.value >= 1f
                // At an end stop the snap could swallow a small step; nudge past it.
                if (stuck && v != now.value && snapping.value(v) == now.value)
                    // With lo = 0 the nudge is 0.035, taking the value clear of what the snap
                    // pulls back to the end stop.
                    v = now.value + (if (v > now.value) 0.035f else -0.035f) * (1f - lo)
                send.value(snapping.value(v), true)
            }
            .pointerInput(lo) {
                // Uptime of the last single click; 0 once a double click or a drag used it.
                val lastTap = Ref.LongRef()
                awaitEachGesture { boothFaderGesture(lastTap, lo, live, send, rest, now, snapping) }
            },
    ) {
        drawBoothFader(value, lo, color, ticks)
    }
}

@Composable
fun SliderRow(label: String, labelWidth: Int = 52, quiet: Boolean = false, fader: @Composable () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            label, Modifier.width(labelWidth.dp),
            color = if (quiet) Palette.text3 else Palette.text2,
            fontSize = (if (quiet) 11 else 12).sp, fontFamily = Sora,
            softWrap = false, maxLines = 1,
        )
        Box(Modifier.weight(1f)) { fader() }
    }
}

@Composable
fun LevelSlider(id: Int, values: Map<Int, Float>, input: Input, color: Color, enabled: Boolean) =
    StateSlider(id, values, input, color, 0f..1f, levelSnap, enabled)

/**
 * Values within 0.05 of zero snap to exactly 0 before any other snapping.
 */
fun snapCentre(v: Float) = if (kotlin.math.abs(v) < 0.05f) 0f else Control.snapCrossfader(v)

fun snapTempo(v: Float, span: Float = 0.08f): Float {
    // The dead zone is judged on v * span; with span 0.08, |v| below 0.01875 becomes 0, and with
    // span 0.16, |v| below 0.03125 becomes 0.
    val dead = if (span > 0.08f) 0.005f else 0.0015f
    return if (kotlin.math.abs(v * span) < dead) 0f else v
}

@Composable
fun Pad(
    label: String,
    color: Color,
    modifier: Modifier,
    height: Int = 72,
    lit: Boolean = false,
    outlined: Boolean = false,
    fontSize: Int = 16,
    faint: Boolean = false,
    onCancel: (() -> Unit)? = null,
    glyph: (@Composable (Color) -> Unit)? = null,
    hint: String? = null,
    secondary: (() -> Unit)? = null,
    secondaryLabel: String = "Clear",
    corner: Int = 8,
    onChange: (Boolean) -> Unit,
) {
    val downState = remember { mutableStateOf(false) }
    val down by downState
    // pointerInput(Unit) never restarts, so callbacks are read through updated state.
    val change = rememberUpdatedState(onChange)
    val cancel = rememberUpdatedState(onCancel)
    val altState = rememberUpdatedState(secondary)
    val alt by altState
    val altOpenState = remember { mutableStateOf<IntOffset?>(null) }
    var altOpen by altOpenState
    val press = remember { PadPressGesture(altState, altOpenState, downState, change, cancel) }
    val shownLit = down || lit
    Box(
        modifier = modifier
            .height(height.dp)
            .clip(RoundedCornerShape(corner.dp))
            .background(if (shownLit) color else if (outlined || faint) Color.Transparent else Palette.surface2)
            .then(
                if ((outlined || faint) && !shownLit) Modifier.border(
                    1.5.dp,
                    color.copy(alpha = if (faint) 0.35f else 0.7f),
                    RoundedCornerShape(corner.dp),
                ) else Modifier,
            )
            .let {
                // A glyph pad shows no text, so the label is given to accessibility instead.
                if (glyph != null) it.semantics { contentDescription = label } else it
            }
            .pointerInput(Unit) { awaitEachGesture { with(press) { invoke() } } },
        contentAlignment = Alignment.Center,
    ) {
        val ink = when {
            shownLit -> Palette.onAccent
            faint -> color.copy(alpha = 0.55f)
            else -> color
        }
        when {
            glyph != null -> glyph(ink)
            hint.isNullOrEmpty() || !deskBooth -> Text(
                label, color = ink, fontSize = fontSize.sp, fontWeight = FontWeight.Bold,
            )
            else -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    label, color = ink, fontSize = fontSize.sp, fontWeight = FontWeight.Bold,
                    softWrap = false, maxLines = 1,
                )
                KeyHint(hint, shownLit)
            }
        }
        // Closes an open menu once the secondary action is removed.
        LaunchedEffect(alt == null) { if (alt == null) altOpen = null }
        altOpen?.let { at ->
            alt?.let { action ->
                ClickMenu(at, listOf(secondaryLabel to action)) { altOpen = null }
            }
        }
    }
}

// the fader drag as one gesture. a mouse press takes hold at once and a quick second click
// sends the fader back to `back`; touch only takes hold after horizontal slop. every move
// sends the snapped position, and the release commits it.
private suspend fun AwaitPointerEventScope.boothFaderGesture(
    lastTap: Ref.LongRef,
    lo: Float,
    on: State<Boolean>,
    send: State<(Float, Boolean) -> Unit>,
    back: State<Float>,
    now: State<Float>,
    snapNow: State<(Float) -> Float>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!on.value || currentEvent.buttons.isSecondaryPressed) return
    val mouse = down.type == PointerType.Mouse
    var origin = down.position
    if (mouse) {
        down.consume()
    } else {
        var over = 0f
        val slop = awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
            over = overSlop
            change.consume()
        } ?: return
        // move the origin back by the slop overshoot so the fader follows the finger without a jump
        origin = slop.position - Offset(over, 0f)
    }
    // a second mouse press within the double-tap timeout resets the fader
    val doubled = mouse && down.uptimeMillis - lastTap.element < viewConfiguration.doubleTapTimeoutMillis
    // Positions are measured from the fader value at press time, so dragging moves it relative to
    // where it was rather than jumping to the pointer.
    val startValue = now.value
    if (doubled) {
        // Clearing the timestamp stops a third quick click from counting as another double click.
        lastTap.element = 0L
        send.value(back.value, true)
        return
    }
    // The cap width is excluded from the track, and the floor of 1 keeps the division below finite
    // on a zero or tiny width.
    val travel = (size.width - CAP_W.toPx()).coerceAtLeast(1f)
    // Touch has already passed slop and counts as a drag; a mouse stays unarmed until it actually
    // moves.
    var armed = !mouse
    var push = startValue
    // set once the fader is switched off mid-drag; the rest of the drag is then ignored
    var capped = false
    try {
        while (true) {
            val moved = awaitPointerEvent().changes.find { it.id == down.id }
            if (moved == null || !moved.pressed) break
            moved.consume()
            if (!on.value) capped = true
            if (capped) {
                armed = false
                continue
            }
            val dx = moved.position.x - origin.x
            // A move with no horizontal change leaves a mouse press unarmed, so it still counts as
            // a plain click.
            if (dx == 0f) continue
            armed = true
            // For lo = 0.2, travel = 100 px and dx = 50, the target is startValue + 0.4 before clamping.
            push = snapNow.value((startValue + dx / travel * (1 - lo)).coerceIn(lo, 1f))
            send.value(push, false)
        }
    } finally {
        // This also runs when the gesture is cancelled, so a commit is sent only for a live,
        // armed, uncapped drag.
        if (armed && on.value && !capped) send.value(push, true)
        // an unarmed release is a plain click and starts the double-click window
        lastTap.element = if (armed) 0L else down.uptimeMillis
    }
}

/** The first press by any button: on the desktop, awaitFirstDown lets only the primary mouse button
 *  through, so a secondary press would never reach a gesture's menu. */
internal suspend fun AwaitPointerEventScope.awaitAnyDown(): PointerInputChange {
    while (true) awaitPointerEvent().changes.firstOrNull { it.changedToDown() }?.let { return it }
}

/** PAD PRESS GESTURE: A PRESS HOLDS THE PAD DOWN AND REPORTS PRESS AND RELEASE.
 *  A SECONDARY PRESS ANCHORS THE MENU AT THE PRESS POINT.
 *  A SHIFT+PRESS RUNS THE ALTERNATE ACTION INSTEAD. */
internal class PadPressGesture(
    // Delegate that holds the optional alternate action; the menu only opens when it is set.
    private val secondary:            State<(() -> Unit)?>,
    // Delegate that holds the menu anchor position written on a secondary press.
    private val menuAt:               MutableState<IntOffset?>,
    // Delegate that holds whether the pad is held down.
    private val downState:            MutableState<Boolean>,
    // Delegate that holds the report callback invoked on press and release.
    private val report:               State<(Boolean) -> Unit>,
    // Delegate that holds the optional cancel callback used when the gesture ends without the pointer lifting.
    private val onCancel:             State<(() -> Unit)?>
) {

    /** INVOKE: DRIVE ONE PAD-PRESS GESTURE TO COMPLETION INSIDE THE POINTER SCOPE. */
    suspend operator fun AwaitPointerEventScope.invoke() {
        // ROUTE SECONDARY PRESS TO THE MENU; ANYTHING ELSE FALLS THROUGH TO THE PAD PRESS.
        val down  = awaitAnyDown()
        // The buttons come from the current event, not the down change, because the change alone
        // does not say which button was pressed.
        val event = currentEvent
        if (event.buttons.isSecondaryPressed) {
            // Without an alternate action no menu opens, yet the secondary press is still
            // swallowed until every pointer lifts.
            if (secondary.value != null) {
                // WRITE ANCHOR POSITION TO DELEGATE STATE SO THE MENU OPENS HERE.
                menuAt.value = IntOffset(down.position.x.toInt(), down.position.y.toInt())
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
        val shiftOverOther = keyboard.isShiftPressed && secondary.value != null
        if (shiftOverOther) {
            secondary.value?.invoke()
        } else {
            // The held state is set before the report, so the callback already sees the pad as
            // down.
            downState.value = true
            report.value.invoke(true)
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
                downState.value = false
                // A GESTURE THAT ENDS WITHOUT THE POINTER LIFTING GOES TO CANCEL WHEN ONE IS SET;
                // OTHERWISE THE RELEASE IS REPORTED.
                val cancel = onCancel.value
                // With no cancel callback, an interrupted hold is still reported as a release.
                if (cancel != null && !lifted) cancel.invoke() else report.value.invoke(false)
            }
        }
    }
}

// the level slider snaps through the stem grid's level quantizer
private val levelSnap: (Float) -> Float = ::snapLevel
