package com.brariria.app.ui

import androidx.compose.ui.unit.dp
import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import kotlin.math.abs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.brariria.app.library.Download
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import com.brariria.app.controller.Browser
import com.brariria.app.library.Playlist
import com.brariria.app.library.SignInState
import com.brariria.app.library.search
import com.brariria.app.session.MixSummary

private val TAG_W = 18.dp
private val WAVE_W = 72.dp
private val BPM_W = 48.dp
private val KEY_W = 34.dp
private val TIME_W = 38.dp

// --- Match: "fit" the library to a deck ------------------------------------
// The library narrows to tracks that fit the chosen deck — same / adjacent
// Camelot key (±1 hour, or the A/B partner) and a BPM within a few % (or at
// double/half time).

private const val BPM_FIT = 0.06 // within ~6%

/** The deck to fit to, among the loaded decks heard on the main mix; null when there is none. */
internal fun fitTo(decks: Map<Role, DeckView>, values: Map<Int, Float>): FitTo? {
    val live = Role.DECKS.filter { d ->
        decks[d]?.track?.loaded == true &&
            (values[Control.id(d, 64)] ?: 0f) == 1f && Control.heardOnMain(d, values)
    }
    // Among the live decks, one with control 68 set wins; otherwise the first in Role.DECKS order.
    val deck = live.firstOrNull { (values[Control.id(it, 68)] ?: 0f) == 1f }
        ?: live.firstOrNull() ?: return null
    val t = decks[deck]!!.track
    val shift = (values[Control.id(deck, 9)] ?: 0f).toInt()
    // Rounded to one decimal: 124.0 with a tempo change of 0.025 gives 127.1.
    val bpm = t.bpm?.let { Math.round(it * (1.0 + Control.tempoChange(deck, values)) * 10.0) / 10.0 }
    return FitTo(deck, bpm, t.key.takeIf { it.isNotEmpty() }?.let { k -> shiftKey(k, shift) })
}

internal fun keysFit(a: String, b: String): Boolean {
    val (n1, l1) = keysFitParse(a) ?: return false
    val (n2, l2) = keysFitParse(b) ?: return false
    // Same letter: same number or one step either way on the wheel, with 12 wrapping to 1
    // (floorMod gives 11 for 1 vs 12). Different letter: only the same number counts, e.g. 8A and
    // 8B.
    return if (l1 == l2) setOf(0, 1, 11).contains(Math.floorMod(n1 - n2, 12))
    else n1 == n2
}

internal fun bpmFits(bpm: Double?, to: Double?): Boolean {
    if (bpm == null || to == null || to <= 0) return false
    // Half and double time count as fits: a 64 BPM track doubles to 128 and fits a 128 target,
    // since |128 − 128| / 128 = 0 ≤ 0.06.
    return listOf(bpm, bpm * 2, bpm / 2).any { abs(it - to) / to <= BPM_FIT }
}

// --- Table: sort + fit filters ----------------------------------------------

/** The library rows after the fit filters and, if [sort] is set, the chosen sort. */
internal fun deskRows(tracks: List<Track>, fit: FitTo?, sort: Boolean = true): List<Track> {
    var rows = tracks
    if (fit != null && DeskTable.fitsKey && fit.key != null) {
        rows = rows.filter { t -> t.key?.let { keysFit(it, fit.key) } == true }
    }
    if (fit != null && DeskTable.fitsBpm && fit.bpm != null) {
        rows = rows.filter { bpmFits(it.bpm, fit.bpm) }
    }
    val by = DeskTable.sort
    return if (sort && by != null) {
        when (by) {
            TrackSort.TITLE -> rows.sortedBy { it.title.lowercase() }
            TrackSort.ARTIST -> rows.sortedBy { it.artist.lowercase() }
            TrackSort.BPM -> rows.sortedBy { it.bpm ?: Double.MAX_VALUE }
            TrackSort.KEY -> rows.sortedBy { it.key?.trim()?.let { k ->
                CAMELOT.find(k)?.let { m -> m.groupValues[1].toInt() * 2 + (if (m.groupValues[2].uppercase() == "B") 1 else 0) }
            } ?: Int.MAX_VALUE }
            TrackSort.TIME -> rows.sortedBy { it.durationMs ?: Long.MAX_VALUE }
        }.let { if (DeskTable.ascending) it else it.reversed() }
    } else rows
}

// FitChips lays out the fit key and BPM toggles with an optional deck label,
// and FitChip draws a single pill-shaped toggle.

@Composable
private fun FitChip(label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Fifty percent corners give a pill shape at either height.
    val shape = RoundedCornerShape(50)
    // A chip shows as lit only when it is both on and enabled, so a flag that stays on is drawn
    // unlit while there is no value to match against.
    val lit = on && enabled
    Box(
        Modifier
            .height(if (LocalBooth.current) 28.dp else 36.dp)
            .clip(shape)
            .background(if (lit) Palette.ok else Palette.surface2)
            .border(1.dp, if (lit) Palette.ok else Palette.line, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (lit) Palette.onAccent else if (enabled) Palette.text2 else Palette.text3,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
fun FitChips(fit: FitTo?) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // With a key of 8A this reads "Fits key · 8A"; with no key it is just "Fits key".
        val keyLabel = "Fits key" + (fit?.key?.let { " · $it" } ?: "")
        // The chip is not clickable without a key, so the shared flag keeps its state until a key
        // is present again.
        FitChip(keyLabel, DeskTable.fitsKey, fit?.key != null) { DeskTable.fitsKey = !DeskTable.fitsKey }
        FitChip("BPM ±6%", DeskTable.fitsBpm, fit?.bpm != null) { DeskTable.fitsBpm = !DeskTable.fitsBpm }
        if (fit != null) {
            // This weighted spacer pushes the deck label to the end of the row.
            Box(Modifier.weight(1f))
            // A bpm of 128 renders as " · 128.0" after the deck label.
            Text(
                fit.deck.label + (fit.bpm?.let { " · %.1f".format(it) } ?: ""),
                color = Palette.role(fit.deck), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}

/** Header row of the desk track table: tag spacer, sortable headings and load-button spacer. */
@Composable
fun DeskTableHeader(wide: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(26.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.width(TAG_W))
        // Spacer for the waveform column, which shows only in the wide layout; the artist heading
        // below follows the same rule.
        if (wide) Box(Modifier.width(WAVE_W))
        Heading(TrackSort.TITLE, Modifier.weight(1.6f))
        if (wide) Heading(TrackSort.ARTIST, Modifier.weight(1.0f))
        Heading(TrackSort.BPM, Modifier.width(BPM_W))
        Heading(TrackSort.KEY, Modifier.width(KEY_W))
        Heading(TrackSort.TIME, Modifier.width(TIME_W))
        // Reserves the same width as the rows' load buttons so the headings line up with the row
        // columns above them.
        Box(Modifier.width(loadButtonsWidth(LocalSetDecks.current.size)))
    }
}

/** Column heading; the active sort column shows an arrow for its direction. */
@Composable
private fun Heading(by: TrackSort, modifier: Modifier) {
    val active = DeskTable.sort == by
    val arrow = if (active) (if (DeskTable.ascending) " ▴" else " ▾") else ""
    Text(
        "${by.label}$arrow",
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = remember(by) { { DeskTable.click(by) } }),
        color = if (active) Palette.text else Palette.text3,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
        maxLines = 1,
    )
}

/**
 * Width of the per-deck load buttons: 30 dp each with 4 dp gaps between them, so 4 decks give 120
 * + 12 = 132 dp. Zero decks yields -4 dp.
 */
private fun loadButtonsWidth(decks: Int): Dp = (30 * decks + 4 * (decks - 1)).dp

// One track row of the library: deck tag, waveform, title, artist, download state, BPM, key,
// duration and the deck load buttons.
@Composable
fun DeskTrackRow(
    t: Track,
    download: Download?,
    values: Map<Int, Float>,
    on: Role?,
    fit: FitTo?,
    picked: Boolean,
    wide: Boolean,
    onLoad: (Role) -> Unit,
) {
    // Decoded once per preview value rather than on every recomposition; a change to the preview
    // decodes again.
    val wave = remember(t.miniWave) { t.miniWaveBytes() }
    // Compared by id, so this row shows as dragged while its own track is the one in flight.
    val dragging = LoadDrag.track?.id == t.id
    // Row position in the root, refreshed on every layout. Gesture offsets are local to the row,
    // so adding this gives root coordinates, those of the load targets; with the row at (0, 300) a touch at (40, 12)
    // becomes (40, 312).
    val origin = remember { mutableStateOf(Offset.Zero) }
    // Latest load callback, so a drop always runs the current one even though the gesture below is
    // not restarted when it changes.
    val loadState = rememberUpdatedState(onLoad)
    // Read live by the drag so that a deck that starts playing during a drag is judged by the
    // values of the moment it is crossed or dropped on.
    val nowState = rememberUpdatedState(values)
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(shape)
            .background(
                if (dragging) Palette.surface3
                else if (picked) Palette.surface2
                else Palette.surface1,
            )
            .then(
                if ((picked)) Modifier.border(1.5.dp, Palette.playlist, shape)
                else Modifier,
            )
            .onGloballyPositioned { origin.value = it.positionInRoot() }
            // Keyed on the track only: the deck values and the load callback are read live
            // through rememberUpdatedState, so a change to either doesn't restart a gesture
            // that is under way, and a reused row can't arm a gesture over the wrong track.
            .pointerInput(t.id, remember(t.id) { DeskTrackDragHandler(t, origin, nowState, loadState) })
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Deck tag — pinned before the title, in a fixed slot and in the colour of the deck
        // the track is on. A track on no deck leaves the slot empty.
        Box(Modifier.width(TAG_W)) {
            if ((on != null)) {
                Box(
                    Modifier
                        .size(18.dp, 16.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Palette.role(on)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(on.letter, color = Palette.onAccent, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // wide only: the width found for the title must not depend on whether a preview
        // loaded, and the slot is empty until the bytes land.
        if (wide) {
            // The slot keeps its fixed width even while the preview is null, so the columns stay
            // in line from row to row.
            Box(Modifier.width(WAVE_W).height(18.dp)) {
                wave?.let {
                    Waveform(
                        it,
                        0f,
                        Palette.playlist.copy(alpha = if (download == Download.Done) 0.85f else 0.45f),
                        Modifier.fillMaxSize(),
                    )
                }
            }
        }
        // Title — one ellipsised line. When narrow the artist goes under it, and the
        // download state below that.
        Column(Modifier.weight(1.6f)) {
            Text(
                t.title.ifEmpty { "Untitled" },
                color = Palette.text,
                fontSize = 12.sp,
                lineHeight = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A track with no artist adds no second line, so the title keeps the row to itself.
            if (!wide && t.artist.isNotEmpty()) {
                Text(
                    t.artist,
                    color = Palette.text3,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Done and null show nothing here. Running shows only when narrow, where there is room
            // under the title; a failure shows at every width.
            when (download) {
                is Download.Running -> if (!wide) {
                    // Progress as text rather than a capsule.
                    Text(
                        "Downloading %.0f%%".format(download.fraction * 100),
                        color = Palette.text3,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                is Download.Failed -> Text(
                    download.message,
                    color = Palette.clip,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                else -> Unit
            }
        }
        // Artist column — wide only; below that it sits under the title (see above).
        if (wide) {
            Text(
                t.artist,
                modifier = Modifier.weight(1f),
                color = Palette.text2,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // BPM and key turn green when they fit the deck being matched, never against the
        // deck this track is already on.
        val inTime = fit != null && fit.deck != on && bpmFits(t.bpm, fit.bpm)
        // A track with no key, or a match target with no key, never lights the key.
        val keyFits = fit?.key != null && fit.deck != on
            && t.key?.let { keysFit(it, fit.key) } == true
        Text(
            t.bpm?.let { "%.1f".format(it) } ?: "",
            modifier = Modifier.width(BPM_W),
            color = if ((inTime)) Palette.ok else Palette.text2,
            fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
        )
        Text(
            t.key ?: "",
            modifier = Modifier.width(KEY_W),
            color = if ((keyFits)) Palette.ok else Palette.text2,
            fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            maxLines = 1,
        )
        Text(
            t.durationMs?.let { formatTime(it.toDouble()) } ?: "",
            modifier = Modifier.width(TIME_W),
            color = Palette.text2,
            fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // One chip per deck in the current set, so the row follows however many decks are set
            // up.
            LocalSetDecks.current.forEach { role ->
                // A deck that is playing out loud can't take a load.
                val can = Control.canLoad(role, values)
                val color = Palette.role(role)
                Box(
                    Modifier
                        .help(if (can) "Load on " + role.label else role.label + " is playing out loud")
                        .size(30.dp, 24.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Palette.surface2)
                        .clickable(enabled = can) { onLoad(role) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Role letters as chip text (app supports variable decks).
                    Text(
                        role.letter,
                        color = if ((can)) color else Palette.text3,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

// ── Drag and drop ────────────────────────────────────────────────────────────

/**
 * The drag layer — draws the dragged track as a pill near the pointer.
 *
 * It also flags the deck it would load, and whether that is allowed.
 */
@Composable
fun LoadDragLayer(origin: Offset) {
    // Nothing is drawn unless a track is being dragged.
    val t = LoadDrag.track ?: return
    val role = LoadDrag.over()
    val allowed = role != null && LoadDrag.allowed(role)

    if (role != null) {
        val c = if (allowed) Palette.role(role) else Palette.text3
        // Marks the deck under the pointer, in its colour or dimmed if it may not load there.
        Canvas(Modifier.fillMaxSize()) { drawLoadTargets(role, c, origin) }
    }

    val p = Palette
    val localDensity = LocalDensity.current
    Row(
        modifier = Modifier
            // The pill follows the pointer, taken relative to the layer's origin.
            .offset { loadDragGhostOffset(origin, localDensity) }
            .clip(RoundedCornerShape(8.dp))
            .background(p.surface3)
            .border(1.dp, p.line, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank title falls back to "Untitled" so the pill is never empty.
        Text(t.title.ifEmpty { "Untitled" }, color = p.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(
            listOfNotNull(t.bpm?.let { "%.1f".format(it) }, t.key).joinToString(" · "),
            color = p.text2, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1
        )
        // The deck letter appears only when the drop would be allowed.
        if (role != null && allowed) {
            Box(
                modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(p.role(role))
                    .padding(horizontal = 7.dp, vertical = 3.dp)
            ) {
                Text(role.letter, color = p.onAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One or two digits then a single A or B in either case, matching the whole string; "8a" parses as
 * (8, "A"), while "13A" also matches because the range is not checked.
 */
private val CAMELOT = Regex("^(\\d{1,2})([ABab])$")

/** Camelot position / letter of a key like "8A", or null if it can't be parsed. */
private fun keysFitParse(k: String): Pair<Int, String>? =
    CAMELOT.find(k.trim())?.let { it.groupValues[1].toInt() to it.groupValues[2].uppercase() }

/** Drops the load target of [deck] / [part] once its composable leaves the composition. */
private fun DisposableEffectScope.loadTargetOnDispose(deck: Role, part: Int): DisposableEffectResult =
    onDispose { LoadDrag.targets.remove(deck to part) }

/** Records the root bounds of the load target of [deck] / [part]. */
private fun recordLoadTarget(deck: Role, part: Int, coordinates: LayoutCoordinates) {
    // Keyed by deck and part, so re-recording the same target overwrites its bounds rather than
    // adding a duplicate.
    LoadDrag.targets[deck to part] = coordinates.boundsInRoot()
}

/** Highlights every load target of the deck [over], shifted from root space into the layer at [origin]. */
private fun DrawScope.drawLoadTargets(over: Role?, color: Color, origin: Offset) {
    LoadDrag.targets.forEach { (key, r) ->
        if (key.first == over) {
            // Fill is a faint tint of the same color, drawn first so the dashed outline sits on
            // top.
            val c = color.copy(alpha = 0.12f)
            // Target bounds are in root coordinates, so subtracting the layer origin places them
            // inside this layer; without it the highlight would be offset by the layer's own
            // position.
            val ox = r.left - origin.x; val oy = r.top - origin.y
            drawRoundRect(color = c, topLeft = Offset(ox, oy), size = r.size, cornerRadius = CornerRadius(10.dp.toPx()))
            drawRoundRect(
                color = color, topLeft = Offset(ox, oy), size = r.size, cornerRadius = CornerRadius(10.dp.toPx()),
                style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx())))
            )
        }
    }
}

/** Position of the drag ghost: the pointer, relative to the layer at [origin], nudged right and down. */
private fun loadDragGhostOffset(origin: Offset, density: Density): IntOffset =
    with(density) { IntOffset((LoadDrag.at.x - origin.x + 12.dp.toPx()).roundToInt(), (LoadDrag.at.y - origin.y + 8.dp.toPx()).roundToInt()) }

/**
 * Connects one track row's drag gestures to the shared LoadDrag state so the track can be dropped
 * onto a deck.
 */
internal class DeskTrackDragHandler(
    private val t: Track,
    private val origin: MutableState<Offset>,
    private val now: State<Map<Int, Float>>,
    private val load: State<(Role) -> Unit>,
) : PointerInputEventHandler {
    /**
     * Gesture positions are local to the row, so origin is added to put them in the same space as
     * the drop targets.
     */
    override suspend fun PointerInputScope.invoke() {
        // detectDragGestures suspends until the pointer scope is cancelled, so the finally block
        // runs when the row leaves composition mid-drag.
        try {
            detectDragGestures(
                onDragStart = { o -> LoadDrag.start(t, origin.value + o) { Control.canLoad(it, now.value) } },
                onDrag = { change, _ -> LoadDrag.move(origin.value + change.position) },
                onDragEnd = {
                    val role = LoadDrag.drop()
                    if (role != null && Control.canLoad(role, now.value)) load.value(role)
                },
                onDragCancel = { LoadDrag.cancel() },
            )
        } finally {
            // Drop a drag left over from this row if the gesture ends abnormally.
            if (LoadDrag.track?.id == t.id) LoadDrag.cancel()
        }
    }
}

/**
 * Unregisters one deck part as a drop target when its effect leaves composition.
 */
internal class LoadTargetDisposable(private val deck: Role, private val part: Int) : DisposableEffectResult {
    override fun dispose() {
        LoadDrag.targets.remove(deck to part)
    }
}

/** The deck the library fits to, with its live tempo and (shifted) key. */
data class FitTo(val deck: Role, val bpm: Double?, val key: String?)

/** The library table's sort and fit filters, shared by every table on screen. */
internal object DeskTable {
    var sort by mutableStateOf<TrackSort?>(null)
    var ascending by mutableStateOf(true)
    var fitsKey by mutableStateOf(false)
    var fitsBpm by mutableStateOf(false)

    /** A click on a heading: the sorted column turns round, another one sorts ascending. */
    fun click(by: TrackSort) {
        if (sort == by) ascending = !ascending
        else {
            sort = by
            ascending = true
        }
    }
}

/** A track being dragged onto a deck; [targets] holds the root bounds of each deck part that takes a load. */
object LoadDrag {
    var track by mutableStateOf<Track?>(null)
        private set
    var at by mutableStateOf(Offset.Zero)
        private set
    val targets = mutableMapOf<Pair<Role, Int>, Rect>()
    private var canLoad: (Role) -> Boolean = { true }

    fun start(track: Track, at: Offset, canLoad: (Role) -> Boolean) {
        this.canLoad = canLoad
        this.at = at
        this.track = track
    }

    fun move(at: Offset) {
        this.at = at
    }

    /** The deck whose load target is under the pointer. */
    fun over(): Role? = targets.entries.firstOrNull { it.value.contains(at) }?.key?.first

    fun allowed(role: Role) = canLoad(role)

    /** Ends the drag; the deck it was dropped on, if that deck may take it. */
    fun drop(): Role? {
        val role = if (track != null) over()?.takeIf(::allowed) else null
        cancel()
        return role
    }

    fun cancel() {
        track = null
    }
}

// Registers this deck part as a load target and keeps its root bounds up to date.
@Composable
fun loadTarget(deck: Role, part: Int): Modifier {
    DisposableEffect(deck, part) { LoadTargetDisposable(deck, part) }
    return Modifier.onGloballyPositioned { recordLoadTarget(deck, part, it) }
}

/**
 * The booth's library: sign-in, the sets, search, the fit filters and the sortable track table
 * (rows drag or load onto the decks), downloads, auto mix and the recorded mixes.
 */
@Composable
fun LibraryPanel(playlist: Playlist, values: Map<Int, Float>, decks: () -> Map<Role, DeckView>) {
    val signIn by playlist.signIn.collectAsState()
    val all by playlist.tracks.collectAsState()
    val sets by playlist.sets.collectAsState()
    val downloads by playlist.downloads.collectAsState()
    val loading by playlist.loading.collectAsState()
    val message by playlist.message.collectAsState()
    val loads by playlist.loads.collectAsState()
    val auto by playlist.auto.collectAsState()
    val canAuto by playlist.canAuto.collectAsState()
    val mixes by playlist.mixes.collectAsState()
    val picked by Browser.selected.collectAsState()
    val link by playlist.signInLink.collectAsState()
    val context = LocalContext.current
    var setId by rememberSaveable { mutableStateOf<String?>(null) }
    var setTracks by remember { mutableStateOf<List<Track>?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    val search = remember { FocusRequester() }
    // Signed out, no set is asked for: the service would refuse it as an ended sign-in.
    LaunchedEffect(setId, all, signIn) {
        setTracks = setId?.takeIf { signIn is SignInState.SignedIn }?.let { runCatching { playlist.setTracks(it) }.getOrNull() }
    }
    // Ctrl+F asks for the search field.
    LaunchedEffect(BoothKeys.searching) {
        if (BoothKeys.searching) {
            runCatching { search.requestFocus() }
            BoothKeys.searching = false
        }
    }
    DisposableEffect(Unit) { onDispose { BoothKeys.typing = false } }
    val fit = fitTo(decks(), values)
    val tracks = (if (setId != null) setTracks else all).orEmpty()
    val rows = deskRows(tracks.search(query), fit)
    SideEffect { Browser.show(rows) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 600.dp
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GroupLabel("Playlist", Palette.playlist)
                Spacer(Modifier.weight(1f))
                when (val s = signIn) {
                    SignInState.SignedOut -> ToolButton({ playlist.beginSignIn(context) }) { ToolText("Sign in") }
                    SignInState.Waiting -> {
                        ToolText("Signing in…", Palette.text2)
                        ToolButton({ playlist.cancelSignIn() }) { ToolText("Cancel") }
                    }
                    is SignInState.SignedIn -> {
                        ToolText(s.account.displayName, Palette.text2)
                        ToolButton({ playlist.signOut() }) { ToolText("Sign out") }
                    }
                }
            }
            // While signing in elsewhere, the link to open there.
            if (signIn == SignInState.Waiting) link?.let { Text(it, color = Palette.text3, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            BasicTextField(
                query, { query = it },
                Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(6.dp)).background(Palette.surface2)
                    .focusRequester(search)
                    .onFocusChanged { BoothKeys.typing = it.isFocused }
                    .onGloballyPositioned { BoothKeys.field = it.boundsInRoot() }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                singleLine = true,
                textStyle = TextStyle(color = Palette.text, fontSize = 13.sp),
                cursorBrush = SolidColor(Palette.text),
                decorationBox = { field ->
                    if (query.isEmpty()) Text("Search (Ctrl+F)", color = Palette.text3, fontSize = 13.sp)
                    field()
                },
            )
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FitChip("All tracks", setId == null, true) { setId = null }
                sets.orEmpty().forEach { set -> FitChip(set.name.ifEmpty { set.id }, setId == set.id, true) { setId = set.id } }
            }
            if (canAuto) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val on = auto != null
                AutoMixButton(on, { beatPhase(decks(), auto?.next, it) }) { playlist.setAuto(!on, setId) }
                if (on) {
                    ToolButton({ playlist.autoMixNow() }) { ToolText("Mix now") }
                    ToolButton({ playlist.autoSkip() }) { ToolText("Skip") }
                    auto?.next?.let { ToolText("Next: $it", Palette.text2) }
                }
            }
            auto?.options?.takeIf { it.isNotEmpty() }?.let { options ->
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    options.forEach { o -> FitChip("${o.how} · ${o.bars} bars", o.picked, true) { playlist.autoPick(o.t) } }
                }
            }
            val missing = tracks.filter { it.playable && downloads[it.id] !is Download.Done }.map { it.id }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (missing.isNotEmpty()) ToolButton({ playlist.downloadAll(setId, missing) }) { ToolText("Download ${missing.size}") }
                ToolButton({ playlist.refresh() }) { ToolText("Refresh") }
                if (loading) ToolText("Loading…", Palette.text3)
            }
            message?.let { Text(it, color = Palette.text2, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            FitChips(fit)
            DeskTableHeader(wide)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(rows, key = { it.id }) { t ->
                    val on = loads.entries.firstOrNull { it.value?.trackId == t.id }?.key
                    DeskTrackRow(t, downloads[t.id], values, on, fit, picked == t.id, wide) { playlist.load(it, t) }
                }
            }
            if (mixes.isNotEmpty()) {
                GroupLabel("Recorded mixes")
                Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    mixes.forEach { m -> MixRow(m, playlist, setId) }
                }
            }
        }
    }
}

/** One recorded mix: the two tracks it joins, then save (while unsaved), share, delete and play next; once shared, its link. */
@Composable
private fun MixRow(m: MixSummary, playlist: Playlist, setId: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.weight(1f)) {
            Text("${m.fromTitle.ifEmpty { m.from }} → ${m.toTitle.ifEmpty { m.to }}", color = Palette.text, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            m.hoursLeft(System.currentTimeMillis())?.let { Text("${it} h left", color = Palette.text3, fontSize = 10.sp) }
        }
        if (!m.saved) ToolButton({ playlist.saveMix(m.id) }) { ToolText("Save") }
        ToolButton({ playlist.shareMix(m.id) }) { ToolText("Share") }
        ToolButton({ playlist.deleteMix(m.id) }) { ToolText("Delete") }
        ToolButton({ playlist.playMixNext(m.id, setId) }) { ToolText("Play next") }
    }
    // A shared mix's link, under its row, to read and to copy.
    m.shareUrl?.let { url ->
        val clipboard = LocalClipboardManager.current
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(url, Modifier.weight(1f), color = Palette.text2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            ToolButton({ clipboard.setText(AnnotatedString(url)) }) { ToolText("Copy link") }
        }
    }
}
