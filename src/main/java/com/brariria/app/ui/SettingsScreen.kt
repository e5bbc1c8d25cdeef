package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.brariria.app.AppState
import com.brariria.app.session.PhoneSettings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageStops
import com.brariria.app.library.StorageUse
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.brariria.app.controller.Controllers
import com.brariria.link.controller.ControllerDecks
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.collections.dropLast
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import kotlin.math.abs
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.layout.onSizeChanged
import com.brariria.link.Control
import com.brariria.link.Role
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
fun SettingsRoute(onBack: () -> Unit) {
    val library = AppState.library
    val storage by library.storage.collectAsState()
    val lossless by PhoneSettings.losslessStems.collectAsState()
    val limit by PhoneSettings.maxStorageGb.collectAsState()
    val switching by library.switchProgress.collectAsState()
    val desktop by PhoneSettings.desktopMode.collectAsState()
    // Computed once and kept across recompositions, unlike storage, which is collected.
    val total = remember { library.totalBytes() }
    // Runs once when the route enters composition; the storage state above updates when measuring
    // finishes.
    LaunchedEffect(Unit) { library.measure() }

    // Same host-over-join order as input below, so controls and input always come from one
    // session.
    val controls = AppState.host?.controls ?: AppState.join?.controls
    // Control input goes to the active session, the host taking precedence over the join.
    val input: ((Int, Float) -> Unit)? =
        AppState.host?.let { h -> remember<(Int, Float) -> Unit>(h) { { id, v -> h.input(id, v, true) } } }
            ?: AppState.join?.let { j -> remember<(Int, Float) -> Unit>(j) { { id, v -> j.input(id, v, true) } } }
    // The set screen is offered only while a session supplies both controls and input.
    val set: (@Composable () -> Unit)? = if (controls != null && input != null) {
        @Composable { SettingsSetScreen(controls = controls, onAdjust = input, onBack = {}) }
    } else null

    // The empty tap detector and opaque background keep taps from reaching whatever is drawn
    // beneath this route.
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .pointerInput(Unit) { detectTapGestures { } }
    ) {
        SettingsScreen(
            storage = storage,
            totalBytes = total,
            lossless = lossless,
            limitGb = limit,
            switching = switching,
            onLossless = PhoneSettings::setLosslessStems,
            onLimit = PhoneSettings::setMaxStorageGb,
            onBack = onBack,
            set = set,
            desktop = if (deskBooth) null else desktop,
            onDesktop = { on -> PhoneSettings.setDesktopMode(on) },
        )
    }
}

/**
 * Settings screen: a scrollable column with a header row (back control and title), followed by
 * the optional extra section, the optional desktop card, the storage limit card and the lossless
 * card.
 */
@Composable
fun SettingsScreen(
    storage: StorageUse, // current offline storage usage
    totalBytes: Long, // the total the limit stops are derived from
    lossless: Boolean,
    limitGb: Int, // the saved storage limit, in GB
    switching: Float?, // progress of a running switch, null when idle
    onLossless: (Boolean) -> Unit,
    onLimit: (limitGb: Int) -> Unit,
    onBack: () -> Unit,
    /** Optional section shown above the cards; null hides it. */
    set: (@Composable () -> Unit)? = null,
    /** Current desktop setting; null hides the desktop card. */
    desktop: Boolean? = null,
    onDesktop: (Boolean) -> Unit = {},
) {
    // The selectable limit stops, and the shown stop, which resets to the saved limit whenever
    // the limit or the stops change.
    val stops = remember(totalBytes) { StorageStops.of(totalBytes) }
    // The shown value starts at a stop, not at limitGb itself, so a saved limit that falls between
    // stops shows as the stop indexOf picks. The same state object goes to both the limit and
    // lossless cards, so both read one pending value.
    val shown = remember(limitGb, stops) { mutableIntStateOf(stops[StorageStops.indexOf(stops, limitGb)]) }

    // The background comes before the scroll so it fills the whole viewport. The padding comes
    // after it, so the bottom 24dp scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: circular back control + title.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip comes before clickable so the press ripple stays inside the 48dp circle.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                BackGlyph()
            }
            Spacer(Modifier.width(4.dp))
            Text("Settings", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        Gap(12)

        // Optional section supplied by the caller.
        if (set != null) {
            set()
            // Each gap sits inside its branch, so a hidden section leaves no extra space.
            Gap(8)
        }

        // Desktop card, only when a desktop setting is given.
        desktop?.let { on ->
            Card { Settings(desktop = on, onDesktop = onDesktop) }
            Gap(8)
        }

        // Storage limit card.
        Card { StorageSection(stops, storage, shown, limitGb, onLimit) }

        Gap(8)

        // Lossless card.
        Card { SettingsScreenContent(switching, lossless, storage, onLossless, shown) }
    }
}

@Composable
fun SetSettings(
    fourDecks: Boolean,
    onFourDecks: (Boolean) -> Unit,
    controllers: List<Controllers.Plugged>,
    onPick: (deviceId: Long, decks: ControllerDecks) -> Unit,
) {
    Card { Toggle(fourDecks, onFourDecks) }

    // The controller card shows only with four decks on and at least one controller plugged in.
    if (fourDecks && controllers.isNotEmpty()) {
        Gap(8)
        Card { Controllers(controllers, onPick) }
    }
}

/** Segmented selector; tapping a label that isn't picked reports its index. */
@Composable private fun Segments(
    labels: List<String>,
    picked: Int,
    modifier: Modifier,
    font: FontFamily = FontFamily.Monospace,
    onPick: (Int) -> Unit,
) {
    Row(
        modifier.clip(RoundedCornerShape(8.dp)).background(Palette.surface2).padding(3.dp),
    ) {
        labels.forEachIndexed { index, label ->
            val on = index == picked
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (on) Palette.playlist else Color.Transparent)
                    .clickable(onClick = remember(on, onPick, index) { { if (!on) onPick(index) } }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) Palette.onAccent else Palette.text2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = font,
                )
            }
        }
    }
}

/** Byte count as "<number> <unit>" text. */
private fun sized(bytes: Long): String {
    // For example, 1_500_000 bytes gives "2 MB", because the MB value is rounded half up, and
    // 2_340_000_000 bytes gives "2.34 GB".
    val (n, unit) = size(bytes)
    return "$n $unit"
}

/** Byte count in decimal MB/GB, unit split returned separately for styling. */
private fun size(bytes: Long): Pair<String, String> = if (bytes < 1_000_000_000L) {
    ((bytes + 500_000) / 1_000_000).toString() to "MB"
} else {
    "%.2f".format(bytes.toDouble() / 1_000_000_000L) to "GB"
}

@Composable
private fun BackGlyph() {
    Canvas(Modifier.size(22.dp)) {
        val s = size.minDimension; val cx = size.width / 2f; val cy = size.height / 2f
        val stroke = Stroke(width = 2f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawLine(Palette.text, Offset(cx + s * 0.18f, cy), Offset(cx - s * 0.18f, cy), strokeWidth = stroke.width, cap = StrokeCap.Round)
        val p = Path().apply {
            moveTo(cx - s * 0.22f, cy); lineTo(cx - s * 0.06f, cy - s * 0.18f)
            moveTo(cx - s * 0.22f, cy); lineTo(cx - s * 0.06f, cy + s * 0.18f)
        }
        drawPath(p, Palette.text, style = stroke)
    }
}

@Composable
fun GearGlyph(color: Color = Palette.text2) {
    Canvas(Modifier.size(22.dp)) {
        val s = size.minDimension; val cx = size.width / 2f; val cy = size.height / 2f
        val r = s * 0.30f
        val stroke = Stroke(width = 1.8f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        val teeth = 8
        for (i in 0 until teeth) {
            val a = i * (360f / teeth); val rad = Math.toRadians(a.toDouble())
            drawLine(
                color,
                Offset(cx + (r * 0.72f) * kotlin.math.cos(rad).toFloat(), cy + (r * 0.72f) * kotlin.math.sin(rad).toFloat()),
                Offset(cx + (r * 1.05f) * kotlin.math.cos(rad).toFloat(), cy + (r * 1.05f) * kotlin.math.sin(rad).toFloat()),
                strokeWidth = stroke.width, cap = StrokeCap.Round
            )
        }
        // The rim radius equals the inner end of the teeth, so the teeth start on the rim.
        drawCircle(color, radius = r * 0.72f, center = Offset(cx, cy), style = stroke)
        drawCircle(color, radius = r * 0.28f, center = Offset(cx, cy), style = stroke)
    }
}

@Composable
private fun Limit(limitGb: Int, over: Boolean) {
    // A limit of 0 means unlimited, so `over` has no effect here.
    if (limitGb == PhoneSettings.UNLIMITED) {
        Text("Unlimited", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    } else {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                limitGb.toString(), color = if (over) Palette.clip else Palette.text,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace
            )
            Text(" GB", color = Palette.text2, fontSize = 14.sp, modifier = Modifier.padding(bottom = 1.dp))
        }
    }
}

/** Position (0..1) of a byte count on the stop scale, interpolated linearly between
 *  neighbouring stops; the last stop is left out of the interpolation. */
private fun bytesAt(stops: List<Int>, bytes: Long): Float {
    val gb = bytes.toDouble() / 1_000_000_000L
    // The last stop is never a target for interpolation, so anything above the second-to-last stop
    // maps to 0.85.
    val idx = stops.dropLast(1)
    if (gb <= 0) return 0f
    // idx[i-1] < gb <= idx[i] holds here, so the divisor below is never zero. For example, stops
    // [5, 10, 20, x] place 7.5 GB at 0.283 + (0.567 - 0.283) * 0.5 ≈ 0.425.
    val i = idx.indexOfFirst { it >= gb }
    // Above every interpolated stop, or with a single stop, the position is clamped to 0.85.
    if (i < 0) return 0.85f
    // The first segment runs from 0 GB at position 0 up to the first stop.
    if (i == 0) return (stopAt(0, stops.size) * gb / idx[0].toDouble()).toFloat()
    val t = (gb - idx[i - 1].toDouble()) / (idx[i] - idx[i - 1])
    return stopAt(i - 1, stops.size) + (stopAt(i, stops.size) - stopAt(i - 1, stops.size)) * t.toFloat()
}

// The last stop sits at 0.94; the others are spread evenly up to 0.85.
private inline fun stopAt(i: Int, n: Int) =
    if (i == n - 1) 0.94f else 0.85f * (i + 1).toFloat() / (n - 1).coerceAtLeast(1)

@Composable
private fun StorageSlider(
    stops: List<Int>,
    gb: Int,
    storage: StorageUse,
    onMove: (Int) -> Unit,
    onSet: (Int) -> Unit,
) {
    // Régua de etapas (`StorageStops`) desenhada num Canvas: trilho, o trecho
    // até a escolha em ink, ticks e a pastilha com a etiqueta.
    val haptics = LocalHapticFeedback.current
    // The stop shown for gb; the drawing puts the knob there.
    val index = StorageStops.indexOf(stops, gb)
    // rememberUpdatedState: os handlers dos gestos — instalados uma vez —
    // devem SEMPRE ver a etapa/escritor CORRENTES.
    val latest = rememberUpdatedState(index)
    // Arrasto = PREVIEW: só a etiqueta segue; a escolha é gravada UMA vez, no
    // soltar. O toque grava direto.
    val move = rememberUpdatedState(onMove)
    val commit = rememberUpdatedState(onSet)
    // Holds the stop picked by the current gesture, or -1 when none is pending. An array keeps the
    // value across recompositions without causing one.
    val picked = remember { intArrayOf(-1) }

    // Dedo/clique → a etapa mais próxima vira a escolha (PREVIEW: só a
    // etiqueta segue; a gravação fica para o soltar).
    fun pick(x: Float, width: Float, radius: Float) {
        // Maps the finger to 0..1 along the track between the two pill radii. With width 300 and
        // radius 30, x = 165 gives (165 - 30) / 240 = 0.5625.
        val f = ((x - radius) / (width - 2 * radius)).coerceIn(0f, 1f)
        // An empty stop list gives no nearest stop, so nothing is previewed.
        val i = stops.indices.minByOrNull { abs(stopAt(it, stops.size) - f) } ?: return
        // Compares against the pending pick during a gesture, else the saved stop, so haptics and
        // preview fire only when the nearest stop changes.
        val current = if (picked[0] >= 0) picked[0] else latest.value
        picked[0] = i
        if (i != current) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            move.value(stops[i])
        }
    }

    // Commits at most once per gesture and clears the pending pick, so a later end or cancel
    // without a new pick writes nothing.
    val release = {
        if (picked[0] >= 0) {
            commit.value(stops[picked[0]])
            picked[0] = -1
        }
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(48.dp) // alvo de toque amplo
            .pointerInput(stops) {
                detectTapGestures {
                    pick(it.x, size.width.toFloat(), 12.dp.toPx())
                    release() // toque solto = escolhido na hora
                }
            }
            .pointerInput(stops) {
                detectHorizontalDragGestures(onDragEnd = release, onDragCancel = release) { ch, _ ->
                    pick(ch.position.x, size.width.toFloat(), 12.dp.toPx())
                }
            },
    ) { drawStorageSlider(index, stops, storage) }
}

@Composable
private fun ScaleLabels(stops: List<Int>) {
    // 0 is appended last, so the thinning below always keeps it even though it is drawn at the
    // left end.
    val marks = listOf(1, 5, 10, 25, 50, 100, 250, 500, 1000).filter { it in stops } + 0
    // Com mais de 7 marcas fica só a primeira, a última e uma sim, uma não.
    val shown = if (marks.size > 7) {
        // With all nine marks plus 0 (ten in all), indices 0, 2, 4, 6, 8 and 9 remain: 1, 10, 50,
        // 250, 1000 and 0.
        marks.filterIndexed { i, _ -> i == 0 || i == marks.lastIndex || i % 2 == 0 }
    } else {
        marks
    }
    BoxWithConstraints(Modifier.fillMaxWidth().height(22.dp)) { ScaleLabelsContent(shown, stops) }
}

// One usage row: a colour dot, the name, and the size figure with its unit.
@Composable
private fun Usage(color: Color, name: String, bytes: Long) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(name, color = Palette.text2, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        // Splits the byte count into a figure and its unit, so each can be styled separately.
        val (n, unit) = size(bytes)
        // Monospaced so digits keep equal width from row to row.
        Text(n, color = Palette.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        // The leading space separates the unit from the figure, since no Spacer sits between them.
        Text(" $unit", color = Palette.text2, fontSize = 13.sp)
    }
}

@Composable
private fun SwitchProgress(done: Float, left: String) {
    // Tapping the row switches the label between a percentage and the given text.
    var percentMode by remember { mutableStateOf(false) }
    // A null indication means taps show no ripple.
    val ix = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().height(32.dp)
            .clickable(ix, null) { percentMode = !percentMode },
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
            .background(Palette.surface3)) {
            // The fill is clamped to 2–100% so a sliver always shows at zero and out-of-range
            // input never overflows the track; done = 0 still draws 2%.
            Box(Modifier.fillMaxWidth(done.coerceIn(0.02f, 1f)).fillMaxHeight()
                .background(Palette.playlist))
        }
        Spacer(Modifier.width(10.dp))
        // Percent is truncated and clamped, so 0.999 reads "99%" and 1.3 reads "100%". The fixed
        // 64dp width keeps the bar length steady when the label toggles.
        Text(if (percentMode) "${(done * 100).toInt().coerceIn(0, 100)}%" else left,
            color = Palette.text2, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.width(64.dp),
            textAlign = TextAlign.End)
    }
}

// "Layout" section: the segment picker switches between phone and desktop layout.
@Composable
private fun Settings(
    desktop: Boolean, onDesktop: (Boolean) -> Unit,
) {
    Column {
        Text("Layout", color = Palette.text, fontSize = 15.sp)
        Gap(8)
        // Index 1 stands for "Desktop" both in the selection and in the callback, so reordering
        // the labels inverts the setting.
        Segments(listOf("Phone", "Desktop"), if (desktop) 1 else 0, Modifier.fillMaxWidth(), Sora) { onDesktop(it == 1) }

    }
}

private val stemsColor = Palette.beatFx

/** Draw the storage slider: the fillable 0–85% track, the 88–100% end zone, the tracks/stems
 *  fill and the knob at the cap. */
private fun DrawScope.drawStorageSlider(index: Int, stops: List<Int>, storage: StorageUse) {
    // r is both the knob radius and the side inset, so a knob at 0% or 100% stays inside the
    // canvas. The labels assume this is 12dp.
    val r = 12.dp.toPx()
    val y = size.height / 2
    val x0 = r
    val w = size.width - 2 * r
    val t = 8.dp.toPx()
    val cr = CornerRadius(t / 2)
    val mainEnd = x0 + w * 0.85f        // 85% — fill / cap inside here
    val endStart = x0 + w * 0.88f       // 88% — end zone starts here
    val unlimited = index == stops.lastIndex
    val tint = Palette.playlist.copy(alpha = 0.30f)   // tint for the capped area and the ∞ end zone

    // main track background (0–85%), then the end zone (88–100%), tinted when ∞
    drawRoundRect(Palette.surface3, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size(mainEnd - x0 + t, t), cornerRadius = cr)
    drawRoundRect(if (unlimited) tint else Palette.surface3, topLeft = Offset(endStart, y - t / 2), size = Size(x0 + w - endStart + t / 2, t), cornerRadius = cr)
    val lim = x0 + w * stopAt(index, stops.size)    // x position of the selected cap
    // tint up to the cap, or to the 85% end when ∞
    drawRoundRect(tint, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size((if (unlimited) mainEnd else lim) - x0 + t / 2, t), cornerRadius = cr)
    val ut = x0 + w * bytesAt(stops, storage.tracks)   // end of the tracks fill
    val us = x0 + w * bytesAt(stops, storage.total)   // total (tracks+stems)
    // fill clamps at the cap (the 85% end when ∞)
    val cap = if (unlimited) mainEnd else lim
    // Every fill starts t/2 left of x0 for its rounded end, so zero usage would still draw a stub;
    // these guards skip it.
    if (storage.total > 0L) {
        // Stems are drawn up to the total first, then tracks are painted over them. The stems
        // colour therefore shows only between the tracks end and the total. Swapping the order
        // would hide the tracks fill.
        drawRoundRect(stemsColor, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size(minOf(us, cap) - x0 + t / 2, t), cornerRadius = cr)
        if (storage.tracks > 0L) drawRoundRect(Palette.playlist, topLeft = Offset(x0 - t / 2, y - t / 2), size = Size(minOf(ut, cap) - x0 + t / 2, t), cornerRadius = cr)
    }
    // usage beyond the cap is flagged in the clip colour
    if (!unlimited && us > lim) drawRoundRect(Palette.clip, topLeft = Offset(lim, y - t / 2), size = Size(us - lim + t / 2, t), cornerRadius = cr)
    // knob at the cap
    drawCircle(Palette.text, r, Offset(lim, y))
}

// Content of ScaleLabels(): each value is centered over its tick; "∞" is drawn larger and
// shifted up a little.
@Composable
private fun BoxWithConstraintsScope.ScaleLabelsContent(
    shown: List<Int>,
    stops: List<Int>
) {
    val w = maxWidth - 24.dp // the slider track is inset 12dp on each side; tick centers match it
    shown.forEach { m ->
        val unlimited = m == PhoneSettings.UNLIMITED
        // Each shown value must be in stops for indexOf to find its tick.
        val x = 12.dp + w * stopAt(stops.indexOf(m), stops.size)
        // The 36dp-wide label is shifted left by half its width so its centre sits on the tick.
        Text(
            if (unlimited) "∞" else "$m",
            Modifier
                .offset(x = x - 18.dp, y = if (unlimited) (-4).dp else 0.dp)
                .width(36.dp),
            color = Palette.text2,
            fontSize = if (unlimited) 18.sp else 12.sp,
            fontFamily = if (unlimited) null else FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}

// Confirmation shown before switching to lossless stems; warns how many tracks would be removed.
@Composable
private fun LosslessDialog(cleared: Int, onOk: () -> Unit, onCancel: () -> Unit) {
    // Back press or tapping outside runs onCancel, so dismissing never confirms the switch.
    Dialog(onDismissRequest = onCancel) {
        Card {
            Column(horizontalAlignment = Alignment.Start) {
                // The deletion sentence is left out when cleared is zero or below; exactly 1 reads
                // "track", so 3 gives "3 tracks will be deleted."
                Text("Switching to lossless stems will exceed the storage limit.${if (cleared > 0) " ${cleared} ${if (cleared == 1) "track" else "tracks"} will be deleted." else ""}", color = Palette.text, fontSize = 15.sp)
                Gap(16)
                // Buttons pack toward the right edge 8dp apart, with OK last.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                    DialogButton("Cancel", Palette.text2, onClick = onCancel)
                    DialogButton("OK", Palette.playlist, onClick = onOk)
                }
            }
        }
    }
}

@Composable
private fun DialogButton(text: String, color: Color, onClick: () -> Unit) {
    // Clipping before clickable rounds the press ripple; padding after it makes the padded area
    // part of the touch target.
    Text(
        text,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/** One option of the stem toggle: a label with an optional note under it. */
@Composable
private fun StemChoice(
    text: String,
    on: Boolean,
    note: String?,
    noteColor: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (on) Palette.playlist else Color.Transparent)
            .clickable(onClick = onClick)
            .height(56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = if (on) Palette.onAccent else Palette.text2,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (note != null) {
            Text(note, color = if (on) Palette.onAccent.copy(alpha = 0.7f) else noteColor,
                fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
private fun StorageSection(
    stops: List<Int>,
    storage: StorageUse,
    shown: MutableIntState,
    limitGb: Int,
    onLimit: (Int) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Max storage", Modifier.weight(1f), color = Palette.text, fontSize = 15.sp)
            // A shown value of 0 is never flagged as over. Otherwise the limit is in decimal
            // gigabytes, so 50 means over once total exceeds 50,000,000,000 bytes.
            Limit(shown.intValue, shown.intValue != 0 &&
                storage.total > shown.intValue * 1_000_000_000L)
        }
        Gap(4)
        val onMove = remember(shown) { { gb: Int -> shown.intValue = gb } }
        // Keyed on limitGb and onLimit so a committed value goes through applyLimit with the
        // current ones; onMove only changes the shown value.
        val onSet = remember(limitGb, onLimit) { { gb: Int -> applyLimit(limitGb, onLimit, gb) } }
        StorageSlider(stops, shown.intValue, storage, onMove, onSet)
        ScaleLabels(stops)
        Gap(14)
        Row(Modifier, Arrangement.spacedBy(20.dp), Alignment.Top) {
            Usage(Palette.playlist, "Tracks", storage.tracks)
            Usage(stemsColor, "Stems", storage.stems)
        }
    }
}

private fun onLosslessAction(
    over: Boolean,
    lossless: Boolean,
    storage: StorageUse,
    onLossless: (Boolean) -> Unit,
    shown: MutableIntState,
    confirming: MutableState<Int?>,
) {
    // Over the limit, switching to lossless would clear items, so ask first.
    if (over && !lossless) {
        // Uses the shown limit, not limitGb, converted to bytes the same way.
        confirming.value = storage.clearedByLossless(
            shown.intValue * 1_000_000_000L, System.currentTimeMillis())
    } else {
        onLossless(true)
    }
}

private fun confirmLossless(onLossless: (Boolean) -> Unit, confirming: MutableState<Int?>) {
    // Cleared before switching so the pending confirmation is dropped.
    confirming.value = null
    onLossless(true)
}

// Body of the lossless and compact stem-format section: two selectable stem choices,
// the confirmation dialog for switching to lossless, and the progress readout shown
// while a switch is running.
@Composable
private fun SettingsScreenContent(
    switching: Float?,
    lossless: Boolean,
    storage: StorageUse,
    onLossless: (Boolean) -> Unit,
    shown: MutableIntState
) {
    // sizes under 10 MB are not worth showing on a pill
    val losslessExtraBytes =
        storage.losslessExtra.takeIf { it >= 10_000_000L && !lossless }
    // a shown limit of 0 means no limit; the limit is counted in decimal gigabytes
    val overStem =
        losslessExtraBytes != null && shown.intValue != PhoneSettings.UNLIMITED &&
                storage.total + losslessExtraBytes > shown.intValue * 1_000_000_000L
    // The saving is offered only while lossless and only from 10,000,000 bytes up, so it appears
    // on the Compact pill, the choice that would free it.
    val savingBytes =
        storage.compactSaving.takeIf { it >= 10_000_000L && lossless }
    // Null keeps the dialog closed; a count opens it, telling how many tracks would be deleted.
    val confirming = remember { mutableStateOf<Int?>(null) }
    // ━━ STEM FORMAT ━━ a segmented control between the two formats, with the space it
    // moves on the pill that would take you there -- how much you free choosing
    // Compact, or what Lossless would grow the library by. Switching to Lossless
    // stops to confirm; Compact just happens.
    Column {
        Text("Stem format", fontSize = 15.sp, color = Palette.text)
        Gap(8)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Palette.surface2)
                .padding(3.dp)
        ) {
            // Compact calls through with no dialog, even when already compact.
            StemChoice(
                "Compact",
                on = !lossless,
                note = savingBytes?.let { "−${sized(it)}" },
                noteColor = Palette.ok,
                Modifier.weight(1f)
            ) { onLossless(false) }
            StemChoice(
                "Lossless",
                on = lossless,
                note = losslessExtraBytes?.let { "+${sized(it)}" },
                noteColor = if (overStem) Palette.clip else Palette.text2,
                Modifier.weight(1f)
            ) {
                // Asks first only when switching would push the library past the shown limit.
                onLosslessAction(overStem, lossless, storage, onLossless, shown, confirming)
            }
        }
        confirming.value?.let {
            // Both confirm and dismiss close the dialog; only confirm switches to lossless.
            LosslessDialog(it, onOk = { confirmLossless(onLossless, confirming) }) { confirming.value = null }
        }
        // The readout is shown only while switching is non-null.
        if (switching != null) {
            SwitchProgress(
                switching,
                // the negative IS the gain: what you free switching to compact
                if (lossless) "+${sized(storage.losslessExtra)}" else "−${sized(storage.compactSaving)}"
            )
        }
    }

}

/** The set section of Settings: two or four decks, and the deck pair each plugged controller plays. */
@Composable
fun SettingsSetScreen(controls: StateFlow<Map<Int, Float>>, onAdjust: (Int, Float) -> Unit, onBack: () -> Unit) {
    val values by controls.collectAsState()
    val plugged by Controllers.plugged.collectAsState()
    SetSettings(
        Control.fourDecks(values),
        { on -> onAdjust(Control.id(Role.MIXER, Control.FOUR_DECKS), if (on) 1f else 0f) },
        plugged,
        Controllers::pick,
    )
}

@Composable
private fun Toggle(fourDecks: Boolean, onFourDecks: (Boolean) -> Unit) {
    Column {
        Text("Decks", color = Palette.text, fontSize = 15.sp)
        Gap(8)
        // Index 1 is the "4" label; picking any other segment means two decks.
        Segments(labels = listOf("2", "4"), picked = if (fourDecks) 1 else 0, modifier = Modifier.fillMaxWidth()) {
            onFourDecks(it == 1)
        }
    }
}

// One row per plugged controller: its name and the deck pair it plays.
@Composable
private fun Controllers(controllers: List<Controllers.Plugged>, onPick: (Long, ControllerDecks) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Controllers", color = Palette.text, fontSize = 15.sp)
        for (c in controllers) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, Modifier.weight(1f), color = Palette.text2, fontSize = 14.sp, maxLines = 1)
                Segments(
                    ControllerDecks.entries.map { it.label },
                    ControllerDecks.entries.indexOf(c.decks),
                    Modifier.width(150.dp),
                ) { onPick(c.key, ControllerDecks.entries[it]) }
            }
        }
    }
}

/** A committed stop becomes the limit when it differs from the saved one. */
private fun applyLimit(limitGb: Int, onLimit: (Int) -> Unit, gb: Int) {
    if (gb != limitGb) onLimit(gb)
}
