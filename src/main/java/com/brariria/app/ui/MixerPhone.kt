package com.brariria.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StemKinds
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlin.math.abs
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import kotlin.math.roundToInt
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.border
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.input.pointer.PointerId
import com.brariria.link.BeatFx
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import kotlinx.coroutines.launch

/** Echo button hold timer: marks the button as held once the long-press delay has passed. */
suspend fun CoroutineScope.echoHoldTimer(longPress: Long, holding: MutableState<Boolean>) {
    delay(longPress)
    holding.value = true
}

/** Assign switch: the first touch sends the switch's side as a committed value. */
suspend fun AwaitPointerEventScope.assignSwitchGesture(input: Input, id: Int, side: Float) {
    awaitFirstDown()
    input(id, side, true)
}

/** Marks the choice as pressed until the touch is released or cancelled. */
suspend fun PressGestureScope.choicePressGesture(
    pressed: MutableState<Boolean>,
    pressOffset: Offset,
) {
    pressed.value = true
    // Cleared on cancel as well as release, so the pressed look never sticks.
    tryAwaitRelease()
    pressed.value = false
}

/**
 * The crossfader drag: starts only on a sideways movement past the touch slop. While the
 * finger moves, the value follows the horizontal travel (snapped at the centre) and is sent
 * as a live, uncommitted value; when the gesture ends, the last value is committed once,
 * but only if the knob actually moved.
 */
suspend fun AwaitPointerEventScope.crossfaderGesture(
    cap: Float,
    input: Input,
    id: Int,
    now: State<Float>,
    local: MutableFloatState,
    dragging: MutableState<Boolean>,
) {
    val first = awaitFirstDown()
    // Non-sideways touches are left unconsumed for other handlers, such as scrolling.
    if (!sideways(first.id, viewConfiguration.touchSlop)) return
    // Floored at 1 so a track no wider than the cap cannot divide by zero or flip the direction.
    val travel = (size.width - cap).coerceAtLeast(1f)
    // The unsnapped position is accumulated separately so snapping at the centre never eats small
    // movements on either side.
    var raw = now.value
    var everMoved = false
    local.floatValue = now.value
    dragging.value = true
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == first.id } ?: break
            if (!change.pressed) break
            val dx = change.position.x - change.previousPosition.x
            change.consume()
            if (dx != 0f) {
                everMoved = true
                // A full-width drag covers the whole range -1..1, so dx is scaled by 2/travel;
                // e.g. travel 200 and dx 50 adds 0.5.
                raw = (raw + dx / travel * 2f).coerceIn(-1f, 1f)
                local.floatValue = snapCentre(raw)
                input(id, local.floatValue, false)
            }
        }
    } finally {
        // Runs on release, on a lost pointer and on cancellation, so a moved knob always gets one
        // committed value and a plain tap commits nothing.
        if (everMoved) input(id, local.floatValue, true)
        dragging.value = false
    }
}

/** The cue button: consumes the first touch and fires the tap action. */
suspend fun AwaitPointerEventScope.cueButtonGesture(tap: State<() -> Unit>) {
    awaitFirstDown().consume()
    tap.value()
}

/**
 * Defaults to Unspecified so the mixer falls back to its own content height when no page height is
 * provided.
 */
val LocalPageHeight: ProvidableCompositionLocal<Dp> = compositionLocalOf { Dp.Unspecified }

private const val KNOB_MIN = 30

private const val STRIP_MIN = 370

private val PICKER_ORDER = listOf(7, 8, 11, 5, 6, 10, 4, 0, 2, 3, 1, 9)

@Composable
fun PhoneMixer(
    channels: Pair<Role, Role>,
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    levels: () -> Levels,
) {
    val drag = remember { StemDrag() }
    val hold = remember { StemHold() }
    var stemFaders by rememberSaveable { mutableStateOf(false) }
    var picking by remember { mutableStateOf<Role?>(null) }
    val kinds = StemKinds.get(LocalContext.current)
    val items = channels.toList().map { stemItems(it, values, kinds).size }
    // Stems sit two per grid row, rounded up, sized by the busier deck so both grids reserve the
    // same height; items of 5 and 4 give 3 rows.
    val gridRows = items.maxOf { (it + 1) / 2 }
    val faderRows = items.max()
    var origin by remember { mutableStateOf(Offset.Zero) }
    val meters = rememberMeters(levels, channels)
    val setDecks = LocalSetDecks.current
    val assign = setDecks.size > 2
    val page = LocalPageHeight.current
    // Each term matches a piece laid out below: 24 is the 20dp title plus Gap(4), 8 is the gap
    // before the strip, and 66 is Gap(10) plus the 56dp bottom row. With 3 grid rows, faders
    // hidden and no assign switch, this is 24 + 150 + 8 + 370 + 66 = 618dp.
    val content = (24 + gridRows * 50 + (if (stemFaders) 6 + faderRows * 40 else 0) +
        (if (assign) 48 else 0) + 8 + STRIP_MIN + 66).dp
    // Fill the page when its height is known, but never shrink below what the content needs.
    val height = if (page != Dp.Unspecified && page.value.isFinite()) maxOf(page - 8.dp, content) else content

    // The window position is handed to the overlays, so they can place window-space bounds such as
    // the column bounds within this Box.
    Box(Modifier.height(height).onGloballyPositioned { origin = it.positionInWindow() }) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().weight(1f)) {
                channels.toList().forEachIndexed { index, deck ->
                    if (index == 1) {
                        // Divider between the two decks.
                        Box(
                            Modifier.padding(horizontal = 6.dp).width(1.dp).fillMaxHeight()
                                .padding(top = 26.dp).background(Palette.surface3)
                        )
                    }
                    // Column bounds are stored in window coordinates, keyed by deck, in the same
                    // space as origin.
                    Column(
                        Modifier.weight(1f).fillMaxHeight()
                            .onGloballyPositioned { drag.columns[deck] = it.boundsInWindow() }
                    ) {
                        val color = Palette.role(deck)
                        Text(
                            decks[deck]?.track?.title?.ifEmpty { null } ?: "",
                            Modifier.height(20.dp),
                            color = color,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Gap(4)
                        // Both decks get the shared row count, so their strips start at the same
                        // height.
                        StemGrid(deck, values, input, drag, hold, gridRows)
                        if (stemFaders) {
                            Gap(6)
                            StemFaders(deck, values, input, faderRows)
                        }
                        if (assign) {
                            Gap(8)
                            AssignSwitch(deck, values, input, color)
                        }
                        Gap(8)
                        // The strip takes whatever height is left; STRIP_MIN in the content sum
                        // guarantees it at least that much.
                        Strip(deck, values, input, color, meters, index, index == 0, { picking = deck },
                            Modifier.weight(1f))
                    }
                }
            }
            Gap(10)
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LevelsToggle(stemFaders, { stemFaders = !stemFaders })
                Spacer(Modifier.width(8.dp))
                Crossfader(values, input, channels, setDecks, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Canvas(Modifier.width(12.dp).height(48.dp).graphicsLayer()) { drawMeters(meters) }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Knob(Control.id(Role.MIXER, 4), values, input, Palette.mixer, 40.dp, false, 1f, SnapLevel)
                    KnobLabel("MAIN", Palette.text3)
                }
            }
        }
        // These overlays are declared after the Column so they draw on top of it.
        StemHoldFader(hold, drag, origin)
        StemDragGhost(drag, origin)
    }

    // The sheet is shown while a deck is picked; dismissing it clears the selection.
    picking?.let { deck ->
        FxSheet(deck, decks[deck]?.track?.title ?: "", values, input, { picking = null })
    }
}

@Composable
private fun Strip(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    meters: Meters,
    needle: Int,
    outerLeft: Boolean,
    onPick: () -> Unit,
    modifier: Modifier,
) {
    // One base is shared by the fader and the knobs, so both work from the same channel.
    val base = Control.channel(deck)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fader sits on the strip's outer edge (left strip → far left, right strip → far right)
        // and the knob block takes the remaining width on the inner side.
        val fader: @Composable () -> Unit = { StripFader(base, values, input, outerLeft, color, meters, needle) }
        // The 6dp gap always sits between fader and knobs, so it comes after the fader here and
        // before it below.
        if (outerLeft) { fader(); Spacer(Modifier.width(6.dp)) }
        // Weighted, so the Row measures the fader and spacer first and the knob block gets
        // whatever width is left.
        Knobs(deck, values, input, color, base, onPick, Modifier.weight(1f))
        if (!outerLeft) { Spacer(Modifier.width(6.dp)); fader() }
    }
}

/** The deck's control block, laid out inside a box that fills the strip height so the content
 *  can size its knobs from the available constraints. */
@Composable
private fun Knobs(deck: Role, values: Map<Int, Float>, input: Input, color: Color, base: Int, onPick: () -> Unit, modifier: Modifier) = BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
    // this is the BoxWithConstraints scope, passed on so the content can read the measured bounds.
    KnobsContent(base, values, input, color, deck, onPick)
}

/**
 * Fixed 16dp height and a single line keep every label the same height whatever its text.
 */
@Composable
private fun KnobLabel(text: String, color: Color) = Text(
    text, modifier = Modifier.height(16.dp),
    color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    letterSpacing = 0.9.sp, maxLines = 1,
    // No auto-shrink: every label keeps the same fixed size.
)

@Composable
fun Knob(
    id: Int,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    size: Dp,
    bipolar: Boolean,
    default: Float,
    snap: (Float) -> Float,
) {
    var dragging by remember { mutableStateOf(false) }
    var local by remember { mutableFloatStateOf(0f) }
    val shared = values[id] ?: default
    // The gesture coroutine outlives recompositions, so it reads the latest shared value through
    // this rather than the value captured when it started.
    val now by rememberUpdatedState(shared)
    val lo = if (bipolar) -1f else 0f
    val doubleTap = LocalViewConfiguration.current.doubleTapTimeoutMillis
    // While dragging, the arc follows the finger locally instead of waiting for the shared map to
    // catch up.
    val shown = if (dragging) local else shared
    Canvas(
        Modifier
            .size(size)
            .pointerInput(id, bipolar) {
                // One full travel covers the whole range. Unipolar goes from 0 to 1 over 220dp up;
                // bipolar goes from -1 to 1, so 110dp moves it from 0 to 1.
                val travel = 220.dp.toPx()
                // This survives across gestures but restarts when id or bipolar changes.
                var lastTap = 0L
                val slop = viewConfiguration.touchSlop
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val tapAt = System.currentTimeMillis()
                    // A second tap within the double-tap timeout resets the control.
                    if (tapAt - lastTap < doubleTap) {
                        // Clearing lastTap keeps a third quick tap from counting as another
                        // double-tap.
                        input(id, default, true); lastTap = 0L
                        // This returns before dragging is set, so a reset gesture sends no jog or
                        // commit.
                        return@awaitEachGesture
                    } else lastTap = tapAt
                    val startY = down.position.y
                    val startVal = now
                    var live = startVal
                    local = startVal
                    dragging = true
                    down.consume()
                    var prev = startY
                    while (true) {
                        // If the pointer leaves the event, the loop ends and still commits below.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        val post = change.position.y
                        // While still tapping under slop, swallow sub-slop wobble so it doesn't move.
                        if (abs(post - startY) < slop && abs(post - prev) < slop) {
                            change.consume(); continue
                        }
                        prev = post
                        // Dragging up raises the value; one full travel spans the whole range.
                        live = (startVal + (startY - post) / travel * (1f - lo))
                            .coerceIn(lo, 1f)
                        local = live
                        // Only the outgoing value is snapped; live stays continuous so the drag
                        // doesn't stick at snap points.
                        val snapped = snap(live)
                        input(id, snapped, false)
                        change.consume()
                    }
                    // Commit the value once, on finger-up.
                    input(id, snap(live), true)
                    dragging = false
                }
            }
    ) {
        // Dim full ring, then the value arc in the control's color.
        val sweepMax = 270f
        val stroke = Stroke(4.dp.toPx())
        drawArc(color.copy(alpha = .25f), startAngle = 135f, sweepAngle = sweepMax, useCenter = false, style = stroke)
        if (bipolar) {
            // Bipolar knobs grow from the top centre in either direction.
            drawArc(color, startAngle = 270f, sweepAngle = shown * sweepMax / 2f, useCenter = false, style = stroke)
        } else {
            // This starts at 135° and runs clockwise; 0.5 sweeps 135°.
            drawArc(color, startAngle = 135f, sweepAngle = shown * sweepMax, useCenter = false, style = stroke)
        }
    }
}

@Composable
private fun VerticalFader(
    id: Int,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    modifier: Modifier,
) {
    // Slider-on-tap, vertical: the value snaps to the touch position when you press
    // (no drag, no offset), then a drag tweaks freely; input dispatch is throttled.
    // y=0 (top) → value 1; y=height (bottom) → value 0. Cap travel is inset so the
    // cap stays inside the track at both ends.
    var dragging by remember { mutableStateOf(false) }
    var localVal by remember { mutableFloatStateOf(0f) }
    // A missing value shows the cap at the top.
    val serverVal = values[id] ?: 1f
    val sharedVal by rememberUpdatedState(serverVal)
    val display = if (dragging) localVal else serverVal
    Canvas(
        modifier
            .fillMaxHeight()
            .pointerInput(id) {
                val capPx = 22.dp.toPx() // = cap height, so coord range fits the travel
                awaitEachGesture {
                    val first = awaitFirstDown()
                    // With height 222dp and a 22dp cap, y=11dp maps to 1, y=211dp maps to 0, and
                    // y=111dp maps to 0.5.
                    fun vAt(y: Float) =
                        (1f - ((y - capPx / 2f) / (size.height - capPx)).coerceIn(0f, 1f))
                    localVal = vAt(first.position.y)
                    dragging = true
                    input(id, localVal, false)
                    val down = first.id
                    var lastEmit = 0L
                    var lastAcc = sharedVal
                    while (true) {
                        val ev = awaitPointerEvent()
                        val ch = ev.changes.firstOrNull { it.id == down } ?: break
                        if (!ch.pressed) break
                        localVal = vAt(ch.position.y)
                        val now = System.currentTimeMillis()
                        // This dispatches at most once per 33 ms, and only when the value changed.
                        if (localVal != lastAcc && now - lastEmit >= 33) {
                            lastEmit = now
                            lastAcc = localVal
                            input(id, localVal, false)
                        }
                        ch.consume()
                    }
                    input(id, localVal, true) // final exact value on release
                    dragging = false
                }
            }
    ) {
        val w = size.width
        val h = size.height
        val cap = 22.dp.toPx()
        val travel = h - cap
        // Cap top edge: 0 → value 1, h - capPx → value 0.
        val capTop = (1f - display.coerceIn(0f, 1f)) * travel
        // Bare knob cap: flat, off-white, positioned by (dragged) value; no track.
        drawRoundRect(
            color = Color(0xFFDDD7CC),
            topLeft = Offset(0f, capTop),
            size = Size(w, cap),
            cornerRadius = CornerRadius(5.dp.toPx())
        )
        // A centre line across the cap, inset 10px at each side.
        drawLine(
            color,
            Offset(10f, capTop + cap / 2f),
            Offset(w - 10f, capTop + cap / 2f),
            3.dp.toPx()
        )
    }
}

/**
 * The crossfader control: reads the shared crossfader value, tracks drag state
 * and draws the two channel sides.
 */
@Composable
private fun Crossfader(
    values: Map<Int, Float>,
    input: Input,
    channels: Pair<Role, Role>,
    setDecks: Collection<Role>,
    modifier: Modifier,
) {
    val cfId = Control.id(Role.MIXER, 1)
    val dragging = remember { mutableStateOf(false) }
    val intent = remember { mutableFloatStateOf(0f) }
    // With no crossfader value in the map, the knob rests at the -1 end.
    val cur = values[cfId] ?: -1f
    // The pointerInput block is keyed on Unit and never restarts, so it reads the latest value
    // through this state instead of capturing the first composition's cur.
    val nowCur = rememberUpdatedState(cur)
    // While dragging, the local intent is drawn, so the knob follows the finger before any new
    // value arrives.
    val shown = if (dragging.value) intent.floatValue else cur
    val four = setDecks.size > 2
    Row(
        modifier = modifier.height(52.dp)
            .clip(RoundedCornerShape(10.dp)).background(Palette.surface1)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decks on the -1 side to the left, those on the +1 side to the right.
        Letters(crossfaderSide(four, setDecks, channels, values, -1f))
        Canvas(
            Modifier.weight(1f).fillMaxHeight().padding(horizontal = 10.dp)
                .pointerInput(Unit) {
                    // Same 16dp handle width as the drawing, so pointer positions and handle
                    // positions share the same end limits.
                    val knob = 16.dp.toPx()
                    awaitEachGesture { crossfaderGesture(knob, input, cfId, nowCur, intent, dragging) }
                }
        ) { drawCrossfaderMarks(shown, this) }
        Letters(crossfaderSide(four, setDecks, channels, values, 1f))
    }
}

/** A compact row of deck letters. */
@Composable
private fun Letters(decks: List<Role>) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // An empty list leaves the row blank.
        decks.forEach { d ->
            Text(d.letter, color = Palette.role(d), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * The wide Cue button — a headphone glyph so its meaning is obvious at a glance (no words).
 * A press calls [onTap].
 */
@Composable
private fun CueButton(on: Boolean, onTap: () -> Unit) {
    // The gesture handler outlives recompositions, so it reads the latest onTap through this state.
    val tapState by rememberUpdatedState(onTap)
    // Clip comes before background so the fill follows the rounded corners.
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(8.dp))
            .background(if (on) Palette.cue else Palette.surface2)
            .pointerInput(Unit) {
                // Each gesture ends only when every pointer lifts, so holding or adding fingers
                // never calls onTap twice.
                awaitEachGesture {
                    // Fires on touch-down rather than release, so the toggle reacts with no lift
                    // delay; a down already consumed by another handler is skipped.
                    awaitFirstDown()
                    tapState()
                }
            },
        contentAlignment = Alignment.Center,
    ) { HeadphoneGlyph(if (on) Palette.onAccent else Palette.text2) }
}

private fun DrawScope.drawHeadphoneGlyph(color: Color, canvas: DrawScope) {
    val w = canvas.size.width
    val h = canvas.size.height
    val sw = w * 0.11f
    val arc = Path().apply {
        moveTo(w * 0.18f, h * 0.62f)
        // The arc ends at x 0.18 and 0.82, the centres of the earcups (0.06 + 0.24/2 and 0.70 +
        // 0.24/2).
        cubicTo(w * 0.18f, h * 0.20f, w * 0.82f, h * 0.20f, w * 0.82f, h * 0.62f)
    }
    canvas.drawPath(arc, color, style = Stroke(width = sw, cap = StrokeCap.Round))
    canvas.drawRoundRect(color, Offset(w * 0.06f, h * 0.55f),
        androidx.compose.ui.geometry.Size(w * 0.24f, h * 0.34f),
        androidx.compose.ui.geometry.CornerRadius(w * 0.10f))
    canvas.drawRoundRect(color, Offset(w * 0.70f, h * 0.55f),
        androidx.compose.ui.geometry.Size(w * 0.24f, h * 0.34f),
        androidx.compose.ui.geometry.CornerRadius(w * 0.10f))
}

@Composable
fun HeadphoneGlyph(color: Color, size: Dp = 22.dp) {
    Canvas(Modifier.size(size)) {
        drawHeadphoneGlyph(color, this)
    }
}

private fun SemanticsPropertyReceiver.levelsToggleSemantics(on: Boolean, toggle: State<() -> Unit>, semanticsReceiver: SemanticsPropertyReceiver) {
    role = androidx.compose.ui.semantics.Role.Button
    contentDescription = "Levels toggle"
    stateDescription = if (on) "Headphones" else "Off-air"
    // Accessibility clicks run the same callback as taps; returning true reports the action as
    // handled.
    onClick { toggle.value(); true }
}

@Composable
private fun LevelsToggle(on: Boolean, onToggle: () -> Unit) {
    // pointerInput(Unit) never restarts, so the gesture reads this state to call the latest
    // onToggle.
    val toggle = rememberUpdatedState(onToggle)
    val bg = if (on) Palette.text else Palette.surface2
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Downs already consumed by another handler still count.
                    awaitFirstDown(requireUnconsumed = false)
                    // Cancellation returns null, so only a real release toggles.
                    waitForUpOrCancellation()?.let { toggle.value() }
                }
            }
            .semantics(mergeDescendants = false) { levelsToggleSemantics(on, toggle, this) },
        contentAlignment = Alignment.Center,
    ) {
        val c = if (on) Palette.onAccent else Palette.text2
        Canvas(Modifier.size(20.dp)) {
            drawLevelsIcon(c, this)
        }
    }
}

private fun DrawScope.drawLevelsIcon(c: Color, canvas: DrawScope) {
    val sw = canvas.size.width * 0.09f
    val l = canvas.size.width * 0.16f
    var x = l
    // The 0.5 slack keeps the last bar from being lost to float rounding. With a width of 20, l is
    // 3.2 and the step is 3.4, giving five bars at 3.2, 6.6, 10, 13.4 and 16.8.
    while (x < canvas.size.width - l + 0.5f) {
        canvas.drawLine(
            c, Offset(x, l), Offset(x, canvas.size.height - l),
            strokeWidth = sw, cap = StrokeCap.Round
        )
        x += (canvas.size.width - 2 * l) / 4f
    }
}

// A three-segment switch row (A, THRU, B) drawn on a rounded surface. It
// reads the current value for the assigned control and wires each segment
// to a gesture handler.
@Composable private fun AssignSwitch(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
) {
    // The switch is a mixer control keyed per deck.
    val id = Control.id(Role.MIXER, Control.xfAssign(deck))
    // Until the map holds a value for this control, the deck's start side decides which segment
    // shows as active.
    val v = values[id] ?: Control.startSide(deck)
    Row(
        Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(8.dp))
            .background(Palette.surface2).padding(3.dp),
    ) {
        // Segment values are -1, 0 and 1, and a segment lights only when the stored float equals
        // its value exactly, so an in-between value lights none. THRU gets 1.4 weight for its
        // longer label.
        listOf("A" to -1f, "THRU" to 0f, "B" to 1f).forEach { (label, side) ->
            val active = v == side
            Box(
                Modifier.weight(if (side == 0f) 1.4f else 1f).fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (active) color else Color.Transparent)
                    .pointerInput(side) { awaitEachGesture { assignSwitchGesture(input, id, side) } },
                Alignment.Center,
            ) {
                Text(label, color = if (active) Palette.onAccent else Palette.text3,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Echo pad for a deck: lights from the echo value, tracks press and hold state.
@Composable
private fun EchoButton(deck: Role, values: Map<Int, Float>, input: Input, color: Color) {
    val echoOnId = Control.echo(deck, 0)
    // A missing value counts as 0, so the pad stays unlit until the echo value arrives.
    val v = values[echoOnId] ?: 0f
    val lit = v >= 0.5f

    // The remembered release handler reads lit through this state, so it sees the value at release
    // time rather than the one from when it was built.
    val litNow = rememberUpdatedState(lit)
    val scope = rememberCoroutineScope()
    val longPressMs = LocalViewConfiguration.current.longPressTimeoutMillis
    // Kept in remember so the timer and press flags survive recompositions between press and
    // release.
    val timerJob = remember { mutableStateOf<Job?>(null) }
    val wasOnBefore = remember { mutableStateOf(false) }
    val didLongPress = remember { mutableStateOf(false) }

    // Values of 1.5 or more also draw a border; values from 0.5 up to 1.5 only light the pad.
    Box(modifier = Modifier.fillMaxWidth().then(if (v >= 1.5f) Modifier.border(2.dp, Palette.text, RoundedCornerShape(8.dp)) else Modifier), contentAlignment = Alignment.TopStart) {
        Pad(
            fxLabel(echoKind(deck, values)),
            color,
            Modifier.fillMaxWidth(),
            height = 48,
            lit = lit,
            fontSize = 14,
            onChange = remember(litNow, input, echoOnId, scope, longPressMs) { { isDown -> echoButtonPress(input, echoOnId, scope, litNow, wasOnBefore, didLongPress, longPressMs, timerJob, isDown) } },
        )
    }
}

/**
 * An echo-length control: the current length as a label above a row of step
 * dots, one per echo length, the current one drawn in [color].
 */
@Composable
private fun EchoLength(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    color: Color,
    onPick: () -> Unit,
) {
    // pointerInput(Unit) never restarts, so the gesture reads the latest callback through this
    // state rather than the one captured on first composition.
    val pick by rememberUpdatedState(onPick)
    val id = Control.echo(deck, 1)
    // A missing value falls back to 4; toInt truncates any fraction.
    val length = (values[id] ?: 4f).toInt()
    // Same reason as pick: the running gesture must see the current length, not the one from when
    // the pointer block started.
    val now by rememberUpdatedState(length)
    val steps = Control.ECHO_BEATS.size
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.surface2)
            .pointerInput(Unit) {
                // Converted here because toPx needs the pointer scope's density.
                val step = 28.dp.toPx()
                awaitEachGesture { echoLengthGesture(step, steps, input, id, pick, { now }) }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp).size(7.dp)) {
            val mid = size.height / 2
            drawLine(
                Palette.line, Offset(0f, mid), Offset(size.width / 2, mid),
                strokeWidth = 2.5f, cap = StrokeCap.Round,
            )
            drawLine(
                Color(0xFFF5A623), Offset(size.width / 2, mid), Offset(size.width, mid),
                strokeWidth = 2.5f, cap = StrokeCap.Round,
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = Control.echoLabel(length),
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // Width is 7 * steps - 3 dp, e.g. 8 steps give 53 dp.
            Canvas(Modifier.width((steps * 7 + 4 - 7).dp).height(4.dp)) {
                val r = 1f
                Control.ECHO_BEATS.forEachIndexed { i, _ ->
                    val x = r + i * ((size.width - 2 * r) / (steps - 1))
                    // The length is an index into ECHO_BEATS: a length of 4 lights the fifth dot.
                    drawCircle(
                        color = if (i == length) color else Palette.surface3,
                        radius = r,
                        center = Offset(x, size.height / 2),
                    )
                }
            }
        }
    }
}

/**
 * Follows pointer [id] until its total movement passes [slop]. Returns true (and consumes the
 * change) if that movement is mostly horizontal; false if it is mostly vertical, the pointer
 * lifts, or the pointer is gone.
 */
private suspend fun AwaitPointerEventScope.sideways(id: PointerId, slop: Float): Boolean {
    var went = Offset.Zero
    while (true) {
        // A pointer missing from the event ends the wait as not sideways.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: return false
        if (!change.pressed) return false
        // Per-event deltas add up, so several small moves can pass the slop together; three 4px
        // steps pass a slop of 10.
        went += change.position - change.previousPosition
        // Movement exactly equal to slop keeps waiting; only going past it decides the direction.
        if (went.getDistance() > slop) {
            // Ties count as horizontal: with went = (5, 5) the x part is not strictly smaller, so
            // the drag is treated as sideways.
            if (abs(went.x) < abs(went.y)) return false
            // Only a sideways result consumes the change; a mostly vertical drag is returned
            // unconsumed for other handlers.
            change.consume()
            return true
        }
    }
}

/** The deck's selected beat-FX kind, read from echo slot 3 (default 7) and clamped to a valid index. */
fun echoKind(deck: Role, values: Map<Int, Float>): Int =
    (values[Control.echo(deck, 3)] ?: 7f).toInt().coerceIn(0, BeatFx.NAMES.size - 1)

/** Display label for a beat-FX kind; kinds 2 and 9 get fixed labels. */
fun fxLabel(kind: Int): String = when (kind) {
    2 -> "REPEAT"
    9 -> "VINYL"
    else -> BeatFx.NAMES[kind].uppercase()
}

/**
 * Bottom-sheet editor for one deck's beat FX: a picker for the kind and one for the length.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FxSheet(
    deck: Role,
    title: String,
    values: Map<Int, Float>,
    input: Input,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded: the sheet opens fully, not as a half-height strip.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.surface1,
    ) {
        fxSheetContent(deck, title, values, input, onDismiss)
    }
}

/** The effect preset picker panel: a titled card with the effect choices,
 *  a divider, then the beat-length choices. [values] is the live control map so
 *  the current effect and length mirror the deck. Tapping an effect sets the
 *  deck's echo kind and calls [onPicked]; tapping a length sets the deck's echo
 *  length without calling [onPicked]. */
@Composable
fun FxPicker(
    deck: Role,
    title: String,
    values: Map<Int, Float>,
    input: Input,
    onPicked: () -> Unit,
) {
    val c = Palette.role(deck)
    val kind = echoKind(deck, values)
    val lengthId = Control.echo(deck, 1)
    // The stored length is an index into Control.ECHO_BEATS, not a beat count. A float value is
    // truncated by toInt. With no value yet, index 4 is highlighted.
    val beat = values[lengthId]?.toInt() ?: 4
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // An empty title falls back to the deck label.
        Text(title.ifEmpty { deck.label }, color = c, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Rows of three. Weight(1f) lets a shorter last row's choices widen to fill the width.
        PICKER_ORDER.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { k ->
                    Choice(fxLabel(k), k == kind, c, Modifier.weight(1f)) {
                        // The effect choice goes to echo control 3 as a float. onPicked runs after
                        // that write.
                        input(Control.echo(deck, 3), k.toFloat(), true); onPicked()
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Palette.surface3))
        Control.ECHO_BEATS.indices.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { i ->
                    Choice(Control.echoLabel(i), i == beat, c, Modifier.weight(1f), true) {
                        // Writes the index, matching the comparison above. onPicked is not called
                        // here, unlike an effect tap.
                        input(lengthId, i.toFloat(), true)
                    }
                }
            }
        }
    }
}

// ---------------- widgets ----------------

@Composable
private fun Choice(
    label: String,
    on: Boolean,
    color: Color,
    modifier: Modifier,
    mono: Boolean = false,
    onTap: () -> Unit,
) {
    // A fresh lambda arrives on each recomposition. Reading it through this state keeps the
    // pointer coroutine from restarting, which would drop a press in progress.
    val tap by rememberUpdatedState(onTap)
    // lit while the finger is down
    var pressed by remember { mutableStateOf(false) }
    // The selected colour wins over the pressed shade, so pressing an already lit choice shows no
    // change.
    Box(
        modifier
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) color else if (pressed) Palette.surface3 else Palette.surface2)
            // keyed on Unit: the latest onTap is read through the updated state
            .pointerInput(Unit) {
                // tryAwaitRelease also returns when the gesture is cancelled, so pressed is
                // cleared either way and the highlight cannot stay stuck. onTap fires only on a
                // completed release.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { tap() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Held to one line so the label cannot grow past the fixed 48dp height.
        Text(
            label,
            color = if (on) Palette.onAccent else Palette.text2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (mono) FontFamily.Monospace else null,
            letterSpacing = if (mono) 0.sp else 0.6.sp,
            maxLines = 1,
        )
    }
}

/* The decks on crossfader side [xf]: with four decks, each deck's mixer assignment (falling back
   to its start side), ordered by deck index; otherwise the channel pair by start side. */
private fun crossfaderSide(four: Boolean, decks: Collection<Role>,
    decksAB: Pair<Role, Role>, values: Map<Int, Float>, xf: Float): List<Role> =
    (if (four) decks.sortedBy { it.deckIndex } else decksAB.toList()).filter { r ->
        (if (four) values[Control.id(Role.MIXER, Control.xfAssign(r))] ?: Control.startSide(r)
         else Control.startSide(r)) == xf
    }

// Two thin meters for needles 2 and 3, along the left and right edges of the canvas.
private fun DrawScope.drawMeters(meters: Meters) {
    meters.frame // read so the drawing follows each meter frame
    val w = 4.dp.toPx(); val gap = 1.5.dp.toPx()
    // Needles 2 and 3 must both exist in meters.needles.
    drawMeter(meters.needles[2], Palette.mixer, Offset(0f, 0f), Size(w, size.height), true, gap)
    // The right meter starts at width minus w, so its right edge meets the canvas edge: on a 100
    // px canvas with w of 10 px it spans 90 to 100.
    drawMeter(meters.needles[3], Palette.mixer, Offset(size.width - w, 0f), Size(w, size.height), true, gap)
}

private fun drawStripMeter(meters: Meters, needleIndex: Int, color: Color, canvas: DrawScope) {
    meters.frame // read so the drawing follows each meter frame
    // Fills the whole canvas with a 2 dp gap; the inset comes from the caller's padding.
    canvas.drawMeter(meters.needles[needleIndex], color, Offset.Zero, canvas.size, true, with(canvas) { 2.dp.toPx() })
}

@Composable
private fun StripMeter(meters: Meters, needle: Int, color: Color) {
    // Six dp wide and full height less 11 dp top and bottom; the bare graphicsLayer gives this
    // meter its own draw layer for its per-frame redraws.
    Canvas(Modifier.width(6.dp).fillMaxHeight().padding(vertical = 11.dp).graphicsLayer()) {
        drawStripMeter(meters, needle, color, this)
    }
}

// Knob column inside a BoxWithConstraints: one labelled knob per mixer band, then the echo controls.
@Composable
private fun BoxWithConstraintsScope.KnobsContent(
    base: Int, values: Map<Int, Float>, input: Input, color: Color,
    deck: Role, onPick: () -> Unit
) {
    // the four band knobs split whatever's left after the echo controls
    val echoH = 48.dp + 6.dp + 40.dp + 8.dp + 40.dp + 16.dp
    val labelH = 16.dp
    // Example: with 158dp of echo controls and maxHeight 600dp, (600 - 158 - 12) / 4 - 16 - 4 =
    // 87.5dp, which is capped to 62dp. The outer maxOf keeps the upper bound at 30dp or more on
    // narrow widths, because coerceIn throws when its maximum is below its minimum.
    val knob = ((maxHeight - echoH - 12.dp) / 4 - labelH - 4.dp)
        .coerceIn(30.dp, maxOf(30.dp, minOf(62.dp, maxWidth - 8.dp)))
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween,
           horizontalAlignment = Alignment.CenterHorizontally) {
        val items = listOf("HI" to 1, "MID" to 2, "LOW" to 3, "FILTER" to 4)
        for ((name, off) in items) {
            // Band controls are consecutive mixer ids, base + 1 through base + 4.
            val id = Control.id(Role.MIXER, base + off)
            Column(verticalArrangement = Arrangement.Top,
                   horizontalAlignment = Alignment.CenterHorizontally) {
                Knob(id, values, input, color, knob, true, 0f, SnapCentre)
                // A control with no value yet reads as 0, so it shows its plain name.
                val fv = values[id] ?: 0f
                // the filter knob shows its direction and amount once moved off centre
                if (off == 4 && fv != 0f) KnobLabel("%s %d".format(if (fv < 0) "LP" else "HP", (abs(fv) * 100).roundToInt()), color)
                else KnobLabel(name, Palette.text3)
            }
        }
        Column(verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.CenterHorizontally) {
            EchoButton(deck, values, input, color)
            Gap(6)
            EchoLength(deck, values, input, color, onPick)
            Gap(8)
            Knob(Control.echo(deck, 2), values, input, color, 40.dp, false, 0.5f, SnapCentre)
            KnobLabel("LEVEL", Palette.text3)
        }
    }
}

// ─── CROSSFADER ──────────────────────────────────────────────────────────────
// Rail, repère central et poignée ; shown va de -1 (gauche) à 1 (droite).
private fun drawCrossfaderMarks(shown: Float, canvas: DrawScope) {
    val pad = with(canvas) { 16.dp.toPx() }
    // Inset by half the handle width (pad), so at -1 or 1 the handle still sits fully inside the
    // canvas.
    val left = pad / 2
    val right = canvas.size.width - pad / 2
    val cy = canvas.size.height / 2
    canvas.drawLine(Palette.line, Offset(left, cy), Offset(right, cy),
        strokeWidth = with(canvas) { 4.dp.toPx() }, cap = StrokeCap.Round)
    val centerX = canvas.size.width / 2
    // Centre tick sits just above the rail, from 14 dp to 9 dp over it, and marks shown = 0.
    canvas.drawLine(Palette.text3, Offset(centerX, cy - with(canvas) { 14.dp.toPx() }),
        Offset(centerX, cy - with(canvas) { 9.dp.toPx() }), strokeWidth = with(canvas) { 1.5.dp.toPx() }, cap = StrokeCap.Butt)
    // Maps shown linearly onto the rail: -1 gives left, 0 the centre, 1 right. For example, with
    // left 24 px, right 276 px and shown 0.5, x = 24 + 252 × 0.75 = 213 px.
    val x = left + (right - left) * ((shown + 1f) / 2f)
    canvas.drawRoundRect(
        color = Palette.text,
        topLeft = Offset(x - pad / 2, cy - with(canvas) { 18.dp.toPx() }),
        size = androidx.compose.ui.geometry.Size(pad, with(canvas) { 36.dp.toPx() }),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(with(canvas) { 4.dp.toPx() }),
    )
    // Drawn after the handle so the grip line lies on top of it.
    canvas.drawLine(Palette.ground, Offset(x, cy - with(canvas) { 12.dp.toPx() }), Offset(x, cy + with(canvas) { 12.dp.toPx() }),
        strokeWidth = with(canvas) { 2.dp.toPx() }, cap = StrokeCap.Butt)
}

private fun echoButtonPress(
    input: Input, on: Int, scope: CoroutineScope, litNow: State<Boolean>,
    wasOn: MutableState<Boolean>, holding: MutableState<Boolean>, longPress: Long,
    hold: MutableState<Job?>, down: Boolean,
) {
    if (down) {
        // The lit state is captured at press time so release decides from it, not from a state
        // that changed meanwhile.
        wasOn.value = litNow.value
        holding.value = false
        if (!wasOn.value) input(on, 2f, true)
        // holding turns true only if release has not cancelled this job within longPress.
        hold.value = scope.launch {
            delay(longPress)
            holding.value = true
        }
    } else {
        hold.value?.cancel()
        // Release sends 0f if the press outlasted longPress or the button was already lit,
        // otherwise 1f, so a short tap on an unlit button sends 2f then 1f.
        input(
            on, if (holding.value || wasOn.value) 0f else 1f, true
        )
    }
}

@Composable
private fun ColumnScope.fxSheetContent(
    deck: Role, title: String, values: Map<Int, Float>, input: Input, onDismiss: () -> Unit,
) = FxPicker(deck, title, values, input, onDismiss)

/** The strip's cue button over its channel fader, with the channel meter on the side facing the knobs. */
@Composable
private fun StripFader(base: Int, values: Map<Int, Float>, input: Input, outerLeft: Boolean, color: Color, meters: Meters, needle: Int) {
    Column(Modifier.width(58.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
        val cue = Control.id(Role.MIXER, base + 5)
        // Tapping toggles the cue control between 0 and 1; a missing value counts as off.
        CueButton(on = values[cue] == 1f) {
            input(cue, if ((values[cue] ?: 0f) == 1f) 0f else 1f, true)
        }
        Gap(10)
        Row(Modifier.weight(1f)) {
            val meter: @Composable () -> Unit = { StripMeter(meters, needle, color) }
            if (!outerLeft) meter()
            // Weight lets the fader fill whatever width the meter leaves.
            VerticalFader(Control.id(Role.MIXER, base + 0), values, input, color, Modifier.weight(1f))
            if (outerLeft) meter()
        }
    }
}
