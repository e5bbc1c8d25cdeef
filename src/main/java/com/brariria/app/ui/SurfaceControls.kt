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
            if (dragging && enabled) last else values[id] ?: 0f,
            range.start, color, reset, ticks, snap, enabled,
        ) { v, done ->
            dragging = !done
            last = v
            input(id, v, done)
        }
        return
    }
    Slider(
        value = if (dragging && enabled) last else values[id] ?: 0f,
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
    val now by rememberUpdatedState(value)
    val live by rememberUpdatedState(enabled)
    val send by rememberUpdatedState(set)
    val snapping by rememberUpdatedState(snap)
    val rest by rememberUpdatedState(reset)
    // Keeps a value inside the fader's travel and applies the current snap.
    fun clamp(v: Float) = snapping(v.coerceIn(lo, 1f))
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(34.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .onWheel(enabled) { dy ->
                var v = (now + dy / 300f * (1f - lo)).coerceIn(lo, 1f)
                val stuck = now <= lo || now >= 1f
                // At an end stop the snap could swallow a small step; nudge past it.
                if (stuck && v != now && snapping(v) == now)
                    // With lo = 0 the nudge is 0.035, taking the value clear of what the snap
                    // pulls back to the end stop.
                    v = now + (if (v > now) 0.035f else -0.035f) * (1f - lo)
                send(v, true)
            }
            .pointerInput(lo) {
                // Uptime of the last single tap; reset to 0 after a double tap so a third tap
                // starts a new pair.
                var prevTap = 0L
                awaitEachGesture {
                    val first = awaitFirstDown()
                    // While disabled, the down is left unconsumed and ignored.
                    if (!live) return@awaitEachGesture
                    first.consume()
                    // A double tap returns the fader to its reset position.
                    if (first.uptimeMillis - prevTap < viewConfiguration.doubleTapTimeoutMillis) {
                        prevTap = 0L
                        send(rest, true)
                        return@awaitEachGesture
                    }
                    prevTap = first.uptimeMillis
                    val travel = size.width - CAP_W.toPx()
                    // Dragging is relative to the value at touch down, so grabbing anywhere does
                    // not make the cap jump to the finger.
                    val start = now
                    var v = start
                    drag(first.id) { change ->
                        change.consume()
                        v = clamp(start + (change.position.x - first.position.x) / travel * (1f - lo))
                        send(v, false)
                    }
                    // Always commits at the end, even when nothing moved, sending the start value.
                    send(v, true)
                }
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
            fontSize = (if (quiet) 11 else 12).sp, fontFamily = sora,
            softWrap = false, maxLines = 1,
        )
        Box(Modifier.weight(1f)) { fader() }
    }
}

@Composable
fun LevelSlider(id: Int, values: Map<Int, Float>, input: Input, color: Color, enabled: Boolean) =
    StateSlider(id, values, input, color, 0f..1f, ::snapCentre, enabled)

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
    secondaryLabel: String? = "Clear",
    onChange: (Boolean) -> Unit,
) {
    var down by remember { mutableStateOf(false) }
    // pointerInput(Unit) never restarts, so callbacks are read through updated state.
    val change by rememberUpdatedState(onChange)
    val cancel by rememberUpdatedState(onCancel)
    val alt by rememberUpdatedState(secondary)
    var altOpen by remember { mutableStateOf<IntOffset?>(null) }
    val lit2 = down || lit
    Box(
        modifier = modifier
            .height(height.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (lit2) color else if (outlined || faint) Color.Transparent else Palette.surface2)
            .then(
                if ((outlined || faint) && !lit2) Modifier.border(
                    1.5.dp,
                    color.copy(alpha = if (faint) 0.35f else 0.7f),
                    RoundedCornerShape(8.dp),
                ) else Modifier,
            )
            .let {
                // A glyph pad shows no text, so the label is given to accessibility instead.
                if (glyph != null) it.semantics { contentDescription = label } else it
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Reacts even when the down was already consumed elsewhere.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    first.consume()
                    // A secondary click opens the menu for the alternate action instead of pressing.
                    if (alt != null && currentEvent.buttons.isSecondaryPressed) {
                        altOpen = IntOffset(first.position.x.toInt(), first.position.y.toInt())
                        // Swallows the release so it is not taken as a press.
                        waitForUpOrCancellation()
                        return@awaitEachGesture
                    }
                    down = true
                    change(true)
                    val end = waitForUpOrCancellation()
                    down = false
                    if (end != null) {
                        change(false)
                    } else {
                        // A cancelled press always ends: onCancel when given, otherwise the same
                        // release as a normal up.
                        cancel?.invoke() ?: change(false)
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val ink = when {
            lit2 -> Palette.onAccent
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
                KeyHint(hint, lit2)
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
