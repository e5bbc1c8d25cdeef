/*
 * Shows a deck's stems as a two-column button grid and as a column of level faders, plus overlays
 * for the level bars of held buttons and for a stem being dragged to the other mixer column.
 * `stemItems` builds the stem list from the control values, and `levelId` picks which control
 * holds each stem's level. `StemButton` runs `stemButtonGesture`, which drives the shared
 * `StemHold` and `StemDrag` that `StemHoldFader` and `StemDragGhost` draw from. `StemFaders` runs
 * `stemFaderGesture`, which keeps in-progress levels in a local map, sends them unreliably while
 * the finger moves and reliably on release. Callbacks reach the long-lived pointer coroutines as
 * State, so the coroutines never have to restart to see fresh values.
 */
package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StemKinds
import com.brariria.link.Control
import com.brariria.link.Role
import kotlin.math.roundToInt
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.layout.boundsInRoot
import kotlin.math.abs
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import kotlin.math.floor

/** Height of one stem fader row, and the width of a fader's thumb. */
val STEM_FADER_ROW = 40.dp
/**
 * Besides the thumb's width, half of it is the inset at each end of a fader's travel.
 */
val STEM_FADER_THUMB = 14.dp

/**
 * Height of each row in the stem button grid.
 */
private val STEM_BUTTON = 44.dp

/** Height the level bar of a held stem button spans, from empty to full. */
private val HOLD_TRAVEL = 120.dp

/** A stem on a deck's grid: its mixer slot, its name, and the deck it comes from (the partner's when borrowed). */
data class StemItem(val slot: Int, val name: String, val from: Role)

/** The stems a deck plays: its own ready ones (mask at deck code 66), then those borrowed from its partner. */
fun stemItems(deck: Role, values: Map<Int, Float>, kinds: StemKinds): List<StemItem> {
    /**
     * The mask arrives as a float and is truncated to bits. A missing value gives 0, which means
     * no own stems. For example, 5f gives bits 0 and 2, so slots 0 and 2.
     */
    val ready = (values[Control.id(deck, 66)] ?: 0f).toInt()
    /**
     * Only slots 0 to 7 are checked, and stems are listed in slot order.
     */
    val own = (0 until 8).filter { ready and (1 shl it) != 0 }.map { StemItem(it, stemName(kinds, it), deck) }
    /**
     * A slot counts as borrowed only when deck control 96 plus the slot is exactly 1. The same
     * slot can appear both as an own item and as a borrowed item, and the two differ by `from`.
     */
    val borrowed = (0 until 8).filter { values[Control.id(deck, 96 + it)] == 1f }
        .map { StemItem(it, stemName(kinds, it), deck.partner) }
    /**
     * Own stems come first. The grid and the faders both place stems by their index in this list.
     */
    return own + borrowed
}

/**
 * Falls back to a one-based label, so slot 2 with no known kind shows as "Stem 3".
 */
private fun stemName(kinds: StemKinds, slot: Int) =
    kinds.name(slot)?.replaceFirstChar { it.uppercase() } ?: "Stem ${slot + 1}"

/** The level control of a stem: the mixer's stem level for its own, the deck's stem level for a borrowed one. */
private fun levelId(deck: Role, item: StemItem) =
    if (item.from == deck) Control.id(Role.MIXER, Control.stemLevel(deck, item.slot)) else Control.id(deck, 112 + item.slot)

/** A stem level, kept in 0..1 and quantised to 24ths. */
fun snapLevel(v: Float): Float = snapTo24th(v.coerceIn(0f, 1f))

/**
 * The rows a stroke from ([fromRow], [fromX]) to ([toRow], [toX]) crosses, each with the x where it
 * crosses, limited to rows 0 until [count].
 */
fun strokeRows(fromRow: Int, fromX: Float, toRow: Int, toX: Float, count: Int): List<Pair<Int, Float>> {
    // A stroke within one row yields that row alone, and nothing at all if the row is out of
    // range.
    if (fromRow == toRow) return if (toRow in 0 until count) listOf(toRow to toX) else emptyList()
    // Interpolates x linearly between the two rows, then drops the rows outside the range, so the
    // rows that remain keep their x on the full line. For example, from row 0 at x 10 to row 2 at
    // x 30 gives (0, 10), (1, 20), (2, 30). The rows differ here, so the division is never by
    // zero.
    val step = if (toRow > fromRow) 1 else -1
    return IntProgression.fromClosedRange(fromRow, toRow, step)
        .filter { it in 0 until count }
        .map { r -> r to fromX + (toX - fromX) * (r - fromRow) / (toRow - fromRow) }
}

/** A stem being dragged from one mixer column to the other; [columns] holds each column's root bounds. */
class StemDrag {
    /**
     * `deck` is the grid the stem was taken from, and `from` is the deck the stem belongs to.
     */
    class Held(val deck: Role, val from: Role, val slot: Int, val name: String)

    /**
     * A plain map rather than snapshot state, so changing it never recomposes anything. `over`
     * reads it afresh on every call.
     */
    val columns = mutableMapOf<Role, Rect>()
    /**
     * `held` and `at` are snapshot state, so the ghost and the hold fader recompose when a drag
     * starts, moves or ends.
     */
    var held by mutableStateOf<Held?>(null)
        private set
    var at by mutableStateOf(Offset.Zero)
        private set

    fun start(deck: Role, from: Role, slot: Int, name: String, at: Offset) {
        this.at = at
        held = Held(deck, from, slot, name)
    }

    fun move(at: Offset) {
        this.at = at
    }

    /** The column under the pointer, other than the one the stem was taken from. */
    fun over(): Role? {
        val h = held ?: return null
        // Returns the first column, in map order, whose root rect holds the pointer, skipping the
        // grid the stem came from.
        return columns.entries.firstOrNull { it.key != h.deck && it.value.contains(at) }?.key
    }

    /** Ends the drag; the stem and the column it was dropped on, if any. */
    fun end(): Pair<Held, Role>? {
        val h = held ?: return null
        // Read before `held` is cleared, because `over` returns null once nothing is held.
        val to = over()
        held = null
        // A drop outside every other column still ends the drag, but returns null.
        return to?.let { h to it }
    }

    /**
     * Comparing with `== true` turns the null of "nothing held" into false.
     */
    fun isOf(deck: Role, from: Role, slot: Int): Boolean =
        held?.let { it.deck == deck && it.from == from && it.slot == slot } == true
}

/**
 * The deck's stems, two to a row over [rows] rows. A tap switches a stem (gives a borrowed one
 * back), a hold slides its level, and a sideways drag or the right-click menu lends it to the
 * partner deck.
 */
@Composable
fun StemGrid(deck: Role, values: Map<Int, Float>, input: Input, drag: StemDrag, hold: StemHold, rows: Int) {
    val items = stemItems(deck, values, StemKinds.get(LocalContext.current))
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Cells fill row by row, two per row, so the grid holds at most twice `rows` stems and any
        // further items are not shown. With 2 rows and 3 stems, the fourth cell becomes a spacer
        // that keeps the widths even.
        for (r in 0 until rows) {
            Row(Modifier.fillMaxWidth().height(STEM_BUTTON), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (c in 0 until 2) {
                    val item = items.getOrNull(r * 2 + c)
                    if (item == null) {
                        Spacer(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp)).background(Palette.surface2))
                    } else key(item) {
                        StemButton(deck, item, values, input, drag, hold, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

@Composable
private fun StemButton(
    deck: Role,
    item: StemItem,
    values: Map<Int, Float>,
    input: Input,
    drag: StemDrag,
    hold: StemHold,
    modifier: Modifier,
) {
    val own = item.from == deck
    // The stem's on/off switch on the mixer: the channel's base, plus 8, plus the slot.
    val switch = Control.id(Role.MIXER, Control.channel(deck) + 8 + item.slot)
    val levelId = levelId(deck, item)
    // A switch with no value yet counts as on: a fresh channel starts with every stem on.
    val on = !own || values[switch] != 0f
    // A level with no value yet is drawn as full.
    val level = values[levelId] ?: 1f
    val color = Palette.role(item.from)
    val to = deck.partner
    // Pixels of vertical movement that sweep the held slider across its full range.
    val travel = with(LocalDensity.current) { HOLD_TRAVEL.toPx() }
    // Refreshed on every layout. The gesture reads it for root bounds and root positions.
    val where = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // When non-null, the menu is open at this offset within the button.
    val menu = remember { mutableStateOf<IntOffset?>(null) }
    // Only own stems can be lent. The action sends 1 to the partner's deck control 40 plus the
    // slot. For a borrowed stem the action is null, so a secondary press opens no menu.
    val move = rememberUpdatedState<(() -> Unit)?>(if (own) ({ input(Control.id(to, 40 + item.slot), 1f, true) }) else null)
    // The slider starts from this level when the hold threshold is reached.
    val latestLevel = rememberUpdatedState(level)
    val onHold = rememberUpdatedState<(Rect) -> Unit> { at -> hold.start(deck, item.from, item.slot, at, level) }
    val slide = rememberUpdatedState<(Float, Boolean) -> Unit> { v, done ->
        hold.of(deck, item.from, item.slot)?.level = v
        input(levelId, v, done)
    }
    // Ignores its argument and always ends this stem's hold.
    val release = rememberUpdatedState<(Boolean) -> Unit> { hold.end(deck, item.from, item.slot) }
    val tap = rememberUpdatedState<() -> Unit> {
        // An own stem flips its switch. A borrowed one sends 1 to deck control 48 plus the slot.
        if (own) input.cue(switch, on) else input(Control.id(deck, 48 + item.slot), 1f, true)
    }
    val canMove = rememberUpdatedState(own)
    val dragStart = rememberUpdatedState<(Offset) -> Unit> { at -> drag.start(deck, item.from, item.slot, item.name, at) }
    val dragTo = rememberUpdatedState<(Offset) -> Unit> { at -> drag.move(at) }
    val dragEnd = rememberUpdatedState<() -> Unit> {
        // A drop on another column sends 1 to that column's deck control 40 plus the slot. A drop
        // elsewhere sends nothing.
        drag.end()?.let { (h, column) -> input(Control.id(column, 40 + h.slot), 1f, true) }
    }
    // Runs when the item or the deck changes or the button leaves composition, so no hold or
    // matching drag outlives the button.
    DisposableEffect(deck, item) { StemHoldDisposable(drag, deck, item.from, item.slot, hold) }
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) color else Palette.surface2)
            .onGloballyPositioned { where.value = it }
            .pointerInput(deck, item) {
                // The gesture restarts only when the deck or the item changes. It sees every other
                // change through the State callbacks.
                awaitEachGesture {
                    stemButtonGesture(travel, move, menu, where, latestLevel, onHold, slide, release, tap, canMove, dragStart, dragTo, dragEnd)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            item.name, color = if (on) Palette.onAccent else color, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        // The stem's level as a bar along the bottom edge.
        Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth(level.coerceIn(0f, 1f)).height(3.dp)
                .background(if (on) Palette.onAccent.copy(alpha = 0.5f) else color)
        )
        // The menu shows only when both a press position and a lend action exist. Dismissing it
        // clears the position.
        menu.value?.let { at ->
            move.value?.let { act -> ClickMenu(at, listOf("Move to ${to.letter}" to act)) { menu.value = null } }
        }
    }
}

/**
 * The deck's stem levels, one fader row per stem over [rows] rows, filling from the right on the
 * right-hand channel. Rest a finger on a row, then sweep across the rows to set them.
 */
@Composable
fun StemFaders(deck: Role, values: Map<Int, Float>, input: Input, rows: Int) {
    // The faders list one stem per row, unlike the grid's two.
    val items = stemItems(deck, values, StemKinds.get(LocalContext.current))
    // The stroke's in-progress levels by control id. They override `values` while drawing, so
    // thumbs follow the finger before the sent values come back.
    val drawn = remember { mutableStateMapOf<Int, Float>() }
    // Control ids by row: row r of the faders controls `targets[r]`.
    val targets = rememberUpdatedState(items.map { levelId(deck, it) })
    // Only row 0's fader box is recorded. The gesture takes its x offset and width as the span of
    // every row.
    val fader = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The column's coordinates are the gesture's local space, in which row r spans r to r + 1 row
    // heights, because the rows have no spacing.
    val column = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val mirrored = rememberUpdatedState(!deck.leftSide)
    // While true, every thumb is drawn in its stem's color.
    val stroking = remember { mutableStateOf(false) }
    val send = rememberUpdatedState(input)
    val haptics = LocalHapticFeedback.current
    Column(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { column.value = it }
            .pointerInput(deck) {
                // Restarts only when the deck changes, and reads the rest through State.
                awaitEachGesture { stemFaderGesture(haptics, drawn, targets, fader, column, mirrored, stroking, send) }
            },
    ) {
        // Rows without a stem keep their height, with a blank label and an empty track.
        for (r in 0 until rows) {
            val item = items.getOrNull(r)
            Row(Modifier.fillMaxWidth().height(STEM_FADER_ROW), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item?.name ?: "", Modifier.width(48.dp), color = Palette.text3, fontSize = 10.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .then(if (r == 0) Modifier.onGloballyPositioned { fader.value = it } else Modifier)
                ) {
                    if (item != null) {
                        val id = levelId(deck, item)
                        // Prefers the stroke's drawn level, then the sent value, then full.
                        val level = drawn[id] ?: values[id] ?: 1f
                        val color = Palette.role(item.from)
                        val flip = !deck.leftSide
                        Canvas(Modifier.matchParentSize()) {
                            val thumb = STEM_FADER_THUMB.toPx()
                            val cy = size.height / 2
                            val travel = size.width - thumb
                            // The thumb's centre moves over the width minus one thumb. With a
                            // width of 114 px, a thumb of 14 px and a level of 0.25, x is 25 + 7 =
                            // 32, or 82 when flipped.
                            val x = (if (flip) 1f - level else level) * travel + thumb / 2
                            drawRoundRect(Palette.ground, Offset(0f, cy - 2.dp.toPx()), Size(size.width, 4.dp.toPx()), CornerRadius(2.dp.toPx()))
                            // The filled part runs from the right edge on a flipped fader and from
                            // the left edge otherwise.
                            val from = if (flip) size.width else 0f
                            drawLine(color, Offset(from, cy), Offset(x, cy), 4.dp.toPx(), StrokeCap.Round)
                            // The thumb is twice as tall as it is wide, centred on the track.
                            drawRoundRect(
                                if (stroking.value) color else Palette.surface3,
                                Offset(x - thumb / 2, cy - thumb), Size(thumb, thumb * 2), CornerRadius(3.dp.toPx()),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The full-width chevron that opens and closes the stem faders. */
@Composable
fun StemFoldButton(open: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(20.dp).clip(RoundedCornerShape(4.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(14.dp, 8.dp)) {
            val w = size.width
            val h = size.height
            // Points down while closed, up while open.
            val tip = if (open) 0f else h
            val ends = if (open) h else 0f
            // Both strokes share one width and meet at the tip in the middle.
            val stroke = 1.5.dp.toPx()
            drawLine(Palette.text3, Offset(0f, ends), Offset(w / 2, tip), stroke, StrokeCap.Round)
            drawLine(Palette.text3, Offset(w / 2, tip), Offset(w, ends), stroke, StrokeCap.Round)
        }
    }
}

/** The level bar of each held stem button, standing above the button; [origin] is the overlay's root position. */
@Composable
fun StemHoldFader(hold: StemHold, drag: StemDrag, origin: Offset) {
    // Level bars are hidden while a stem is being dragged.
    if (drag.held != null) return
    val density = LocalDensity.current
    for (h in hold.held) {
        // Half of the bar's 28 dp width, used to centre the bar on the button.
        val half = with(density) { 14.dp.toPx() }
        val tall = with(density) { HOLD_TRAVEL.toPx() }
        Box(
            Modifier
                .offset { IntOffset((h.at.center.x - origin.x - half).roundToInt(), (h.at.top - origin.y - tall).roundToInt()) }
                .size(28.dp, HOLD_TRAVEL)
                .clip(RoundedCornerShape(6.dp))
                .background(Palette.surface3)
                .border(1.dp, Palette.line, RoundedCornerShape(6.dp)),
        ) {
            // Fills from the bottom up to the held level.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(h.level.coerceIn(0f, 1f))
                    .background(Palette.role(h.from))
            )
        }
    }
}

/** The dragged stem as a pill at the pointer, with the column it would go to outlined; [origin] as above. */
@Composable
fun StemDragGhost(drag: StemDrag, origin: Offset) {
    // Draws nothing while no stem is dragged.
    val h = drag.held ?: return
    val density = LocalDensity.current
    val color = Palette.role(h.from)
    // Outlines the target column only while the pointer is over a column other than the source.
    drag.over()?.let { drag.columns[it] }?.let { r ->
        Box(
            Modifier
                .offset { IntOffset((r.left - origin.x).roundToInt(), (r.top - origin.y).roundToInt()) }
                .size(with(density) { r.width.toDp() }, with(density) { r.height.toDp() })
                .border(2.dp, color, RoundedCornerShape(10.dp))
        )
    }
    // The pill's top-left corner sits at the pointer.
    Text(
        h.name,
        Modifier
            .offset { IntOffset((drag.at.x - origin.x).roundToInt(), (drag.at.y - origin.y).roundToInt()) }
            .clip(RoundedCornerShape(50))
            .background(color)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Palette.onAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}

/**
 * One gesture on a stem button: tap, long-hold slider, horizontal drag, or a
 * secondary-button press that opens the menu at the press position.
 *
 * Every callback is handed in as a State and re-read through `.value` on each use,
 * so the gesture always calls the latest ones.
 */
internal suspend fun AwaitPointerEventScope.stemButtonGesture(
    travel: Float,
    move: State<(() -> Unit)?>,
    menu: MutableState<IntOffset?>,
    where: MutableState<LayoutCoordinates?>,
    latestLevel: State<Float>,
    hold: State<(Rect) -> Unit>,
    slide: State<(Float, Boolean) -> Unit>,
    release: State<(Boolean) -> Unit>,
    tap: State<() -> Unit>,
    canMove: State<Boolean>,
    dragStart: State<(Offset) -> Unit>,
    dragTo: State<(Offset) -> Unit>,
    dragEnd: State<() -> Unit>,
) {
    // These flags tell the finally block what cleanup is still owed if the gesture is cancelled.
    var held = false
    var dragging = false
    try {
        val down = awaitAnyDown()
        if (currentEvent.buttons.isSecondaryPressed) {
            // Secondary button: open the menu at the press when moving is offered,
            // then wait until every pointer is released.
            move.value?.let { menu.value = IntOffset(down.position.x.toInt(), down.position.y.toInt()) }
            // Drains events so the release does not reach the tap or drag paths.
            while (awaitPointerEvent().changes.any { it.pressed }) {}
            return
        }
        val slop = viewConfiguration.touchSlop
        var start = down.position
        var level = 1f
        var sliding = false
        // The hold threshold counts from the press. For example, a press at 1000 with the latest
        // event at 1200 leaves 150 ms.
        val downAt = down.uptimeMillis
        while (true) {
            // Time left until the 350 ms hold threshold, measured from the latest event.
            val left = downAt + 350L - (currentEvent.changes.firstOrNull()?.uptimeMillis ?: downAt)
            // Before the hold, wait for the next event only until the threshold is reached.
            val event = if (held) awaitPointerEvent() else withTimeoutOrNull(maxOf(left, 1L)) { awaitPointerEvent() }
            // Only the pointer that started the gesture is followed. If it is gone, the gesture
            // ends.
            val change = event?.changes?.firstOrNull { it.id == down.id }
            if (event == null) {
                // Hold threshold reached: start the slider from the current position and level.
                val coords = where.value ?: return
                held = true
                // The slider measures from where the pointer rests at the threshold, not from the
                // first press.
                start = currentEvent.changes.firstOrNull { it.id == down.id }?.position ?: start
                level = latestLevel.value
                hold.value(coords.boundsInRoot())
                continue
            }
            // Checked against the button's own size, in the pointer's local space.
            val inside = change != null &&
                change.position.x in 0f..size.width.toFloat() &&
                change.position.y in 0f..size.height.toFloat()
            when {
                // Losing the tracked pointer ends the gesture, and the finally block does the
                // cleanup.
                change == null -> return
                held -> {
                    val up = change.changedToUp()
                    // Consumed while held so other handlers ignore these moves.
                    change.consume()
                    // Positive when the pointer is above the point where the hold began.
                    val dy = start.y - change.position.y
                    // Half the touch slop is enough to start sliding, so a small vertical wobble
                    // during the hold is still treated as a plain hold.
                    if (!sliding && abs(dy) > slop / 2) sliding = true
                    // Moving up raises the level. With travel 200 and the pointer 50 px above the
                    // start, the level rises by 0.25 before snapping.
                    val next = snapLevel(level + dy / travel)
                    if (up) {
                        if (sliding) slide.value(next, true)
                        // Cleared first so the finally block does not call `release` a second
                        // time.
                        held = false
                        // True when the slider moved or the pointer was released outside the button.
                        release.value(sliding || !inside)
                        return
                    }
                    if (sliding) slide.value(next, false)
                    continue
                }
                change.changedToUp() -> {
                    // An unconsumed release inside the button is a tap.
                    if (!change.isConsumed && inside) {
                        change.consume()
                        tap.value()
                    }
                    return
                }
                // Another handler consumed this change, so this gesture gives up.
                change.isConsumed -> return  // taken by another handler
            }
            // Measured from the press point, since `start` only moves once the hold begins and a
            // held gesture never reaches this step.
            val swipe = change.position - start
            // Borrowed stems cannot be dragged. With a slop of 8, a swipe of (12, 5) starts a drag
            // and (12, 15) does not.
            if (canMove.value && abs(swipe.x) > slop && abs(swipe.x) > abs(swipe.y)) {
                // A mostly horizontal move past the slop starts a drag.
                change.consume()
                val coords = where.value ?: return
                dragging = true
                // The drag is reported from the original press point in root coordinates, not from
                // where the slop was crossed.
                dragStart.value(coords.localToRoot(start))
                // Leaves the press loop for the drag loop that follows.
                break
            }
        }
        // Drag: follow the pointer until it lifts or disappears.
        while (true) {
            // Other pointers are ignored, and the tracked one vanishing counts as a drop.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null || change.changedToUp()) {
                // Cleared first so the finally block does not call `dragEnd` a second time.
                dragging = false
                dragEnd.value()
                return
            }
            // Consumed so nothing beneath reacts while the stem is dragged.
            change.consume()
            where.value?.let { dragTo.value(it.localToRoot(change.position)) }
        }
    } finally {
        // However the gesture ends, a held slider is released and a running drag is ended.
        if (held) release.value(true)
        if (dragging) dragEnd.value()
    }
}

/**
 * Frees the drag and the hold when the effect is disposed. The drag is only ended when it
 * belongs to this deck, source and slot; the hold is always ended.
 */
internal class StemHoldDisposable(
    private val drag: StemDrag,
    private val deck: Role,
    private val from: Role,
    private val slot: Int,
    private val hold: StemHold,
) : DisposableEffectResult {
    override fun dispose() {
        // Another deck, source or slot may own the drag by now, so ending it here would cut that
        // drag short.
        if (drag.isOf(deck, from, slot)) drag.end()
        // Always ended, so a disposed effect never leaves a hold behind.
        hold.end(deck, from, slot)
    }
}

/**
 * The stroke drawn across the stem faders. A press claims the stroke only once it has rested
 * for a moment without moving past the slop; from then on it owns every event until the
 * release, setting the level of each targeted row it sweeps over, and the release commits
 * the levels of the rows it drew.
 */
suspend fun AwaitPointerEventScope.stemFaderGesture(
    haptics: HapticFeedback,
    drawn: SnapshotStateMap<Int, Float>,
    targets: State<List<Int>>,
    fader: MutableState<LayoutCoordinates?>,
    column: MutableState<LayoutCoordinates?>,
    mirrored: State<Boolean>,
    stroking: MutableState<Boolean>,
    send: State<Input>,
) {
    // Listens on the initial pass without requiring an unconsumed press, so the hold is watched
    // before children see the events.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Mouse and touch differ in slop and in how the stroke ends.
    val mouse = down.type == PointerType.Mouse
    // A mouse press without the primary button is not a stroke.
    if (mouse && !currentEvent.buttons.isPrimaryPressed) return
    // A mouse stays put, so it gets almost no slop; touch gets the platform's.
    val slop = if (mouse) 1f else viewConfiguration.touchSlop
    // The hold: a move past the slop, a release or a consumed change before it ends leaves
    // the press alone.
    val holdAt = down.uptimeMillis + 350L
    // The last resting position of the press. The stroke starts drawing from here.
    var at = down.position
    while (true) {
        // Falls back to the press time before any later event has arrived.
        val now = currentEvent.changes.firstOrNull()?.uptimeMillis ?: down.uptimeMillis
        // The wait is bounded by the time left until the hold ends, at least 1 ms; a timeout means
        // the press rested long enough and claims the stroke.
        val event = withTimeoutOrNull((holdAt - now).coerceAtLeast(1)) { awaitPointerEvent() } ?: break
        // The tracked pointer going missing leaves the press alone.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed || change.isConsumed) return
        // Distance is measured from the first press, not from the previous event, so slow creep
        // also cancels the hold.
        if ((change.position - down.position).getDistance() > slop) return
        at = change.position
    }
    // With a row height of 100 px, a rest at y 250 falls on row 2, which needs at least three
    // targets.
    val rowHeight = STEM_FADER_ROW.toPx()
    // The rest must be on a row that has a target.
    if (targets.value.getOrNull(rowAt(rowHeight, at.y)) == null) return
    // Detached coordinates cannot be mapped, so the stroke is not claimed.
    val box = fader.value?.takeIf { it.isAttached } ?: return
    val columnCoordinates = column.value?.takeIf { it.isAttached } ?: return
    // The thumb's horizontal travel, expressed in the column's coordinates.
    val left = columnCoordinates.localPositionOf(box, Offset.Zero).x
    val inset = STEM_FADER_THUMB.toPx() / 2
    // The thumb's centre travels inset from both ends. For example, left 100, a width of 200 and
    // an inset of 10 give start 110 and end 290.
    val start = left + inset
    val end = left + box.size.width - inset
    // A fader narrower than the thumb has no travel, and would divide by zero in level.
    if (end <= start) return
    // A rest outside the fader's width is not a stroke.
    if (at.x < left || at.x > left + box.size.width) return
    val flip = mirrored.value
    // Haptic feedback marks the moment the stroke is claimed.
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    stroking.value = true
    try {
        // From and to are the same point, so this sets just the rested row.
        draw(drawn, rowHeight, targets, start, end, flip, send, at, at)
        while (true) {
            // Reading on the initial pass lets the stroke consume changes before children see
            // them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Losing the pointer ends the stroke; the finally block still commits what was drawn.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Once claimed, every change is consumed so nothing beneath acts on the stroke.
            change.consume()
            // Draws from the previous position, so a fast move still fills every row it crossed.
            draw(drawn, rowHeight, targets, start, end, flip, send, at, change.position)
            // Kept as the start of the next segment.
            at = change.position
            // The stroke ends on release, or when a mouse's primary button is let go.
            if (!change.pressed || mouse && !event.buttons.isPrimaryPressed) break
        }
    } finally {
        // Commits the level of every drawn row whose stem is still a target.
        for (id in drawn.keys) if (id in targets.value.toSet()) send.value(id, drawn[id]!!, true)
        // Clearing here keeps the next stroke from recommitting these rows.
        drawn.clear()
        // Ends the thumb highlight even when the stroke is cancelled.
        stroking.value = false
    }
}

/** Which stem row the offset [y] sits on, unclamped.
 *
 * Written with [floor] rather than truncating, so an offset above the first row gives a
 * negative row instead of row 0. */
private fun rowAt(rowHeight: Float, y: Float): Int = floor(y / rowHeight).toInt()

/** The level for horizontal offset [x] along the [start]..[end] span, mirrored when [flip]. */
private fun level(start: Float, end: Float, flip: Boolean, x: Float): Float {
    // For example, start 10, end 110, x 60 gives 0.5 before snapping.
    val level = (x - start) / (end - start)
    // Flipping mirrors the span, so 0.3 becomes 0.7 before snapping.
    return snapLevel(if (flip) 1f - level else level)
}

/** Lays a stroke from [from] to [to] across the rows it sweeps over (see [strokeRows]). */
private fun draw(
    drawn: SnapshotStateMap<Int, Float>,
    rowHeight: Float,
    targets: State<List<Int>>,
    start: Float,
    end: Float,
    flip: Boolean,
    send: State<Input>,
    from: Offset,
    to: Offset,
) {
    // The row range is limited to the targets, so rows above the first, where `rowAt` is negative,
    // or below the last are skipped.
    for ((row, x) in strokeRows(rowAt(rowHeight, from.y), from.x, rowAt(rowHeight, to.y), to.x, targets.value.size)) {
        // Skips rows that have no target.
        val id = targets.value.getOrNull(row) ?: continue
        val level = level(start, end, flip, x)
        // Sends only changed levels, so small moves within one snap step send nothing.
        if (drawn[id] != level) {
            // Recorded before sending, so the commit on release and the thumb both use this value.
            drawn[id] = level
            send.value(id, level, false)
        }
    }
}
