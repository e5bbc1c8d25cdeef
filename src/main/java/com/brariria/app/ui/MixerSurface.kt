package com.brariria.app.ui

import androidx.compose.runtime.Composable
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StemKinds
import com.brariria.link.Control
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.border
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.draw.shadow
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInParent
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Both layouts take identical arguments; levels stays a lambda, so each layout reads it only when
 * it calls it.
 */
@Composable
fun MixerSurface(
    channels: Pair<Role, Role>,
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    levels: () -> Levels,
) {
    // Booth layout when LocalBooth is set, otherwise the phone mixer.
    if (LocalBooth.current) BoothMixer(channels, values, input, decks, levels)
    else PhoneMixer(channels, values, input, decks, levels)
}

// Assignment sides and their positions: A at -1, THRU at 0, B at 1.
private val ASSIGN_SIDES = listOf("A" to -1f, "THRU" to 0f, "B" to 1f)

// Booth mixer: the channel strips, their stem grids, cue and level controls, and the crossfader.
@Composable
private fun BoothMixer(channels: Pair<Role, Role>, values: Map<Int, Float>, input: Input, decks: Map<Role, DeckView>, levels: () -> Levels) {
    // The drag and hold state is remembered once here and shared by both strips, so a stem can be
    // moved from one channel to the other.
    val drag = remember { StemDrag() }
    val hold = remember { StemHold() }
    // Saveable, so the fold state survives recreation. Both strips share this one flag, so one
    // fold button opens or closes both.
    var stemFaders by rememberSaveable { mutableStateOf(false) }
    val kinds = StemKinds.get(LocalContext.current)
    // The list always holds two entries, so the max() calls below cannot run on an empty list.
    val rows = listOf(channels.first, channels.second).map { stemItems(it, values, kinds).size }
    // Two stems share a grid row, and both strips take the larger row count so their grids line
    // up. For example, 5 and 4 stems give 3 and 2 rows, so 3 are used.
    val gridRows = rows.map { (it + 1) / 2 }.max()
    // The larger stem count sets the fader stack for both strips, so the open fader lists stay
    // level with each other.
    val maxSliders = rows.max()
    var panelPos by remember { mutableStateOf(Offset.Zero) }
    val meters = rememberMeters(levels, channels)
    // This is true only when more than two decks are set.
    val fourDecks = LocalSetDecks.current.size > 2
    val colTop = remember { mutableFloatStateOf(0f) }
    // The panel's root position lets the hold fader and drag ghost convert root coordinates into
    // this Box.
    Box(Modifier.onGloballyPositioned { panelPos = it.positionInRoot() }) {
        // A pair that starts at DECK_A is labelled MIXER. Any other pair is labelled MIXER_CD.
        val mixer = if (channels.first == Role.DECK_A) Role.MIXER else Role.MIXER_CD
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Auto-gain toggle, shown only when the mixer reports it.
            Row(Modifier.fillMaxWidth().height(18.dp), verticalAlignment = Alignment.CenterVertically) {
                GroupLabel(mixer.label)
                Spacer(Modifier.weight(1f))
                // The presence of the value is the only check that this control exists.
                if (values[Control.id(Role.MIXER, 5)] != null) AutoGainSwitch(values, input)
            }
            // Channel strips, with the strip level meters painted over them.
            Box {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(37.dp)) {
                        listOf(channels.first, channels.second).forEach { role ->
                            val base = Control.channel(role)
                            val deckColor = Palette.role(role)
                            // Each strip's bounds are registered with the drag state so a drop can
                            // be matched to a channel.
                            Column(
                                Modifier.weight(1f).onGloballyPositioned { recordStemColumn(drag, role, it) },
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The strip level meters start under the channel head.
                                Column(Modifier.onGloballyPositioned { updateMetersTop(colTop, it) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Channel head: deck badge and gain readout.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(role.label.uppercase(), modifier = Modifier.clip(RoundedCornerShape(50)).background(deckColor).padding(horizontal = 7.dp, vertical = 2.dp), color = Palette.onAccent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora, letterSpacing = 1.sp, maxLines = 1)
                                        Spacer(Modifier.weight(1f))
                                        // The gain readout appears only when the mixer reports a
                                        // value at base + 6.
                                        if (values[Control.id(Role.MIXER, base + 6)] != null) GainReadout(role, values, input)
                                    }
                                    Text(
                                        decks[role]?.track?.title?.ifEmpty { "Empty" } ?: "Empty",
                                        color = Palette.text3,
                                        fontSize = 11.sp,
                                        fontFamily = Sora,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                                Column {
                                    StemGrid(role, values, input, drag, hold, gridRows)
                                    // Stem level faders, hidden until the fold button opens them (off by default).
                                    if (stemFaders) {
                                        Gap(6)
                                        StemFaders(role, values, input, maxSliders)
                                    }
                                    StemFoldButton(stemFaders) { stemFaders = !stemFaders }
                                }
                                // The EQ and filter offsets are relative to the channel base.
                                // Bipolar sliders are centred.
                                listOf("High" to 1, "Mid" to 2, "Low" to 3, "Filter" to 4).forEach { (label, offset) ->
                                    SliderRow(label) { EqSlider(base, offset, values, input, deckColor) }
                                }
                                EchoControls(role, values, input, deckColor)
                            }
                        }
                    }
                    // Volume and CUE under each channel strip.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(37.dp)) {
                        listOf(channels.first, channels.second).forEach { role ->
                            val base = Control.channel(role)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                SliderRow("Volume") { VolumeSlider(base, values, input, role) }
                                val pfl = Control.id(Role.MIXER, base + 5)
                                // CUE is on only when the value is exactly 1f. A missing value
                                // reads as off.
                                val cue = values[pfl] == 1f
                                // The current state is passed so the input can send the opposite.
                                Pad("CUE", Palette.cue, Modifier.fillMaxWidth(), 40, cue, corner = 15) { boothMixerDeckToggle(input, pfl, cue, it) }
                            }
                        }
                    }
                }
                // Strip level meters, drawn over the channel columns.
                androidx.compose.foundation.Canvas(Modifier.matchParentSize().graphicsLayer()) { drawStripMeters(meters, channels, colTop) }
            }
            // Crossfader A/B assignment, shown when more than two decks are set.
            if (fourDecks) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(37.dp)) {
                    listOf(channels.first, channels.second).forEach { role ->
                        CrossfaderAssign(role, values, input, Palette.role(role), Modifier.weight(1f))
                    }
                }
            }
            SliderRow("Crossfader", 74) { CrossfaderSlider(values, input) }
            // Main level slider with its meter bar beneath.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SliderRow("Main level", 74) { MainLevelSlider(values, input) }
                androidx.compose.foundation.Canvas(
                    Modifier.padding(start = 80.dp).fillMaxWidth().height(10.dp).graphicsLayer(),
                    onDraw = { drawMainMeter(meters) }
                )
            }
        }
        // These are drawn last in the Box, so they paint over the whole mixer.
        StemHoldFader(hold, drag, panelPos)
        StemDragGhost(drag, panelPos)
    }
}

@Composable
private fun AutoGainSwitch(values: Map<Int, Float>, input: Input) {
    // Mixer control 5 is the auto gain toggle; a missing value counts as on.
    val id = Control.id(Role.MIXER, 5)
    // Any nonzero value reads as on.
    val on = (values[id] ?: 1f) != 0f
    Row(
        Modifier.help("Evens out how loud tracks are").clip(RoundedCornerShape(4.dp)).clickable(onClickLabel = "Auto gain") { input(id, if (on) 0f else 1f, true) },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Auto gain", color = Palette.text2, fontSize = 11.sp, fontFamily = Sora, lineHeight = 14.sp, maxLines = 1)
        // The thumb sits at the end when on.
        Box(
            Modifier.width(26.dp).height(16.dp).clip(RoundedCornerShape(50)).background(if (on) Palette.text else Palette.surface3).padding(2.dp),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(12.dp).clip(CircleShape).background(if (on) Palette.ground else Palette.text3))
        }
    }
}

// Gain as signed dB, rounded to the nearest 0.5 dB.
fun gainDb(v: Float): String {
    // Doubling before rounding snaps to half steps; ties round to even, so 1.25 gives 1.0 while
    // 1.3 gives 1.5.
    val r = kotlin.math.round(v * 2) / 2
    // Zero gets no sign, including −0.0 from rounding small negatives; the minus is the Unicode
    // sign, not a hyphen.
    val sign = when { r > 0f -> "+"; r < 0f -> "−"; else -> "" }
    // abs stops format from adding its own hyphen; the default locale picks the decimal separator.
    return "$sign${String.format("%.1f dB", kotlin.math.abs(r))}"
}

/**
 * Shows this deck's mixer gain as a small chip, and tapping it toggles a popup with the gain
 * trim. A missing value reads as 0.
 */
@Composable private fun GainReadout(deck: Role, values: Map<Int, Float>, input: Input) {
    // Channel gain control of this deck on the mixer
    val gain = values[Control.id(Role.MIXER, Control.channel(deck) + 6)] ?: 0f
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Text(gainDb(gain), color = Palette.role(deck), fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            maxLines = 1,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(Palette.surface2)
                .border(1.dp, Palette.line, RoundedCornerShape(50))
                .clickable(onClick = { open = !open },
                    onClickLabel = deck.label + " gain")
                .padding(horizontal = 6.dp, vertical = 1.dp))
        if (open) {
            val drop = with(LocalDensity.current) { (24.dp).roundToPx() }
            // IntOffset is in pixels, so the 24.dp drop is converted with the current density
            // first and stays the same visual gap on any screen.
            Popup(alignment = Alignment.TopCenter, offset = IntOffset(0, drop),
                onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
                gainReadoutTrim(deck, values, input)
            }
        }
    }
}

/**
 * Per-channel gain trim: a fader over the channel's stored gain (scaled by 12),
 * a readout of the auto-gain point, and a control that resets the stored gain
 * to that point (auto on) or to 0 dB (auto off).
 */
@Composable
private fun GainTrim(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
) {
    val base = Control.channel(deck)
    // The channel's gain is at offset 6 and its auto point at offset 7.
    val id = Control.id(Role.MIXER, base + 6)
    val gain = values[id] ?: 0f
    // A missing auto-gain switch value counts as on, and any nonzero value means on.
    val autoOn = (values[Control.id(Role.MIXER, 5)] ?: 1f) != 0f
    // With auto gain off the auto point is forced to 0, so the fader marker sits at 0 and reset
    // targets 0 dB.
    val auto = if (autoOn) values[Control.id(Role.MIXER, base + 7)] ?: 0f else 0f
    val color = Palette.role(deck)
    Column(
        modifier = Modifier
            .width(220.dp)
            .shadow(12.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.surface2)
            .border(1.dp, Palette.line, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GroupLabel("${deck.label} gain")
            Spacer(Modifier.weight(1f))
            Text(gainDb(gain), color = color, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        }
        // The fader works in stored gain divided by 12, and set multiplies back: a
        // stored 6 shows at 0.5, and a drag to -0.25 writes -3. set is rebuilt when input or id
        // changes, so switching deck retargets writes.
        BoothFader(
            value = gain / 12f,
            lo = -1f,
            color = color,
            reset = auto / 12f,
            ticks = listOf(0f),
            set = remember(input, id) { { v: Float, done: Boolean -> gainTrimChange(input, id, v, done) } },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (autoOn) "Auto: ${gainDb(auto)}" else "Auto gain off",
                color = Palette.text3,
                fontSize = 11.sp,
                fontFamily = Sora,
                modifier = Modifier.weight(1f),
            )
            // The comparison is exact, so reset stays enabled for any nonzero difference.
            val differs = gain != auto
            Text(
                text = if (autoOn) "Reset to auto" else "Reset to 0 dB",
                color = if (differs) Palette.text2 else Palette.text3.copy(alpha = 0.5f),
                fontSize = 11.sp,
                fontFamily = Sora,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(enabled = differs) { input(id, auto, true) },
            )
        }
    }
}


// Crossfader assignment switch for one deck: one labelled segment per side, the current side lit.
@Composable
private fun CrossfaderAssign(deck: Role, values: Map<Int, Float>, input: Input, color: Color, modifier: Modifier) {
    // The assignment is a mixer control keyed per deck, so each deck reads its own entry in
    // values.
    val id = Control.id(Role.MIXER, Control.xfAssign(deck))
    // Until a value arrives, the deck's start side is shown as lit.
    val now = values[id] ?: Control.startSide(deck)
    Row(
        modifier.height(32.dp).clip(RoundedCornerShape(8.dp)).background(Palette.surface2),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        ASSIGN_SIDES.forEach { (label, side) ->
            val lit = now == side
            // The THRU segment takes 1.5 of 3.5 weight units, and A and B take 1 each.
            Box(
                Modifier
                    .weight(if (side == 0f) 1.5f else 1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (lit) color else Color.Transparent)
                    // Each new gesture is handled on its own by `awaitEachGesture`.
                    .pointerInput(side, remember(input, id, side) {
                        // The handler is rebuilt only when input, id or side changes.
                        PointerInputEventHandler { awaitEachGesture { crossfaderAssignGesture(input, id, side) } }
                    }),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (lit) Palette.onAccent else Palette.text3, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Echo pads: length down/up arrows around the on/off pad, followed by the echo level control.
@Composable
private fun EchoControls(deck: Role, values: Map<Int, Float>, input: Input, color: Color) {
    val echoOnId = Control.echo(deck, 0)
    val lengthId = Control.echo(deck, 1)
    // Any value at or above 0.5 counts as on, and no value counts as off.
    val lit = (values[echoOnId] ?: 0f) >= 0.5f
    // With no value yet, the length is 4. Fractional values are truncated.
    val length = (values[lengthId] ?: 4f).toInt()
    val litNow = rememberUpdatedState(lit)
    val scope = rememberCoroutineScope()
    val longPress = LocalViewConfiguration.current.longPressTimeoutMillis
    val hold = remember { mutableStateOf<Job?>(null) }
    val wasOn = remember { mutableStateOf(false) }
    val holding = remember { mutableStateOf(false) }
    val booth = LocalBooth.current
    val arrow = if (booth) 26.dp else 36.dp
    val padHeight = if (booth) 36 else 44
    Column(verticalArrangement = Arrangement.spacedBy(if (booth) 8.dp else 0.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (booth) 4.dp else 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Pad(
                "\u25c0",
                color,
                Modifier.width(arrow),
                padHeight,
                fontSize = if (booth) 11 else 12,
            ) { echoLengthDown(length, input, lengthId, it) }
            Pad(
                "${fxLabel(echoKind(deck, values))} ${Control.echoLabel(length)}",
                color,
                Modifier.weight(1f),
                padHeight,
                lit,
                fontSize = if (booth) 12 else 14,
                // A long press makes the pad momentary; a short tap toggles it.
                onCancel = { echoHoldStop(input, echoOnId, hold, wasOn) },
            ) { echoPressed(input, echoOnId, scope, litNow, wasOn, holding, longPress, hold, it) }
            Pad(
                "\u25b6",
                color,
                Modifier.width(arrow),
                padHeight,
                fontSize = if (booth) 11 else 12,
            ) { echoLengthUp(length, input, lengthId, it) }
        }
        val level: @Composable () -> Unit = { echoSlider(deck, values, input, color) }
        if (booth) {
            SliderRow("Level", quiet = true, fader = level)
        } else {
            level()
        }
    }
}

/** dp gap between the centre line and each booth meter. */
private const val MeterInset = 5.5f

/** dp half-width of the divider drawn between the two booth meters. */
private const val DividerHalfWidth = 0.5f

private fun boothStemFaders(stemFaders: MutableState<Boolean>): Boolean = stemFaders.value

private fun setBoothStemFaders(stemFaders: MutableState<Boolean>, v: Boolean) { stemFaders.value = v }

private fun boothOrigin(origin: MutableState<Offset>): Offset = origin.value

private fun setBoothOrigin(origin: MutableState<Offset>, v: Offset) { origin.value = v }

private fun boothMetersTop(metersTop: MutableFloatState): Float = metersTop.floatValue

private fun setBoothMetersTop(metersTop: MutableFloatState, v: Float) { metersTop.floatValue = v }

private fun gainReadoutOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setGainReadoutOpen(open: MutableState<Boolean>, v: Boolean) { open.value = v }

private fun echoLitNow(litNow: State<Boolean>): Boolean = litNow.value

private fun echoHold(hold: MutableState<Job?>): Job? = hold.value

private fun setEchoHold(hold: MutableState<Job?>, v: Job?) { hold.value = v }

private fun echoWasOn(wasOn: MutableState<Boolean>): Boolean = wasOn.value

private fun setEchoWasOn(wasOn: MutableState<Boolean>, v: Boolean) { wasOn.value = v }

private fun echoHolding(holding: MutableState<Boolean>): Boolean = holding.value

internal fun setEchoHolding(holding: MutableState<Boolean>, v: Boolean) { holding.value = v }

private fun boothOriginFromLayout(origin: MutableState<Offset>, it: LayoutCoordinates) = setBoothOrigin(origin, it.positionInRoot())

/**
 * Stored in root coordinates, the same space as the booth origin, and replaced on each layout pass
 * for that deck.
 */
private fun recordStemColumn(drag: StemDrag, deck: Role, it: LayoutCoordinates) { drag.columns[deck] = it.boundsInRoot() }

/**
 * Meters start at the bottom edge of this layout in parent coordinates: y = 40 with height 60
 * gives a top of 100.
 */
private fun updateMetersTop(metersTop: MutableFloatState, it: LayoutCoordinates) {
    setBoothMetersTop(metersTop, it.positionInParent().y + it.size.height)
}

/**
 * Bipolar range, snapping to the centre.
 */
@Composable
private fun EqSlider(base: Int, offset: Int, values: Map<Int, Float>, input: Input, color: Color) = StateSlider(id = Control.id(Role.MIXER, base + offset), values = values, input = input, color = color, range = -1f..1f, snap = BoothMixerSnapCentre)

@Composable
private fun VolumeSlider(base: Int, values: Map<Int, Float>, input: Input, deck: Role) = StateSlider(id = Control.id(Role.MIXER, base), values = values, input = input, color = Palette.role(deck), range = 0f..1f)

/**
 * Acts on press only and sends the opposite of the current state, so each press flips the cue.
 */
private fun boothMixerDeckToggle(input: Input, cue: Int, on: Boolean, down: Boolean) { if (down) input(cue, if (on) 0f else 1f, true) }

/**
 * The two meters sit either side of the centre line with a 1dp divider between them. For a
 * 200px-wide canvas at density 1: cx = 100, the left meter spans 88.5–94.5, the divider
 * 99.5–100.5, and the right meter starts at 105.5.
 */
private fun DrawScope.drawStripMeters(meters: Meters, channels: Pair<Role, Role>, metersTop: MutableFloatState) {
    meters.frame  // read so the canvas redraws on every meter frame
    val cx = size.width / 2f
    val w = 6.dp.toPx()
    val top = boothMetersTop(metersTop)
    val h = size.height - top
    // When the layout above reaches the canvas bottom, there is no height to draw, so nothing is
    // drawn.
    if (h <= 0f) return
    drawMeter(meters.needles[0], Palette.role(channels.first),
        Offset(cx - MeterInset.dp.toPx() - w, top), Size(w, h), true, 2.dp.toPx())
    drawRect(Palette.surface3, Offset(cx - DividerHalfWidth.dp.toPx(), top), Size(1.dp.toPx(), h))
    drawMeter(meters.needles[1], Palette.role(channels.second),
        Offset(cx + MeterInset.dp.toPx(), top), Size(w, h), true, 2.dp.toPx())
}

/** Booth mixer balance slider (mixer control 1, −1…1), with its values passed through a snap function. */
@Composable
private fun CrossfaderSlider(values: Map<Int, Float>, input: Input) {
    val c = Palette.mixer
    StateSlider(Control.id(Role.MIXER, 1), values, input, c, -1f..1f, snap = BoothMixerSnapCentreAlt)
}

@Composable
private fun MainLevelSlider(values: Map<Int, Float>, input: Input) {
    val c = Palette.mixer
    StateSlider(Control.id(Role.MIXER, 4), values, input, c, 0f..1f)
}

// Two 4dp mixer meter bars along the top and bottom edges. Reading the meter frame makes the canvas
// redraw on every new frame.
private fun DrawScope.drawMainMeter(meters: Meters) {
    meters.frame
    val bar = 4.dp.toPx()
    drawMeter(meters.needles[2], Palette.mixer, Offset(0f, 0f), Size(size.width, bar), false, 1.5.dp.toPx())
    // The bottom bar starts one bar height above the edge. For example, at 2x density the bar is
    // 8px, so on a 100px canvas it starts at y=92.
    drawMeter(meters.needles[3], Palette.mixer, Offset(0f, size.height - bar), Size(size.width, bar), false, 1.5.dp.toPx())
}

// The gain trim with mouse-wheel scrolling turned off.
@Composable
private fun gainReadoutTrim(deck: Role, values: Map<Int, Float>, input: Input) {
    CompositionLocalProvider(LocalWheelScrolls provides false) {
        GainTrim(deck, values, input)
    }
}

/** Round a knob value to its nearest 1/24. */
internal fun snapTo24th(it: Float): Float = (Math.rint((it * 24).toDouble()).toFloat() / 24)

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

/**
 * The booth mixer's centre snap, as a shared method reference to [snapCentre].
 */
private object BoothMixerSnapCentre : (Float) -> Float by ::snapCentre

/**
 * Same snap as BoothMixerSnapCentre, held as a separate object instance.
 */
private object BoothMixerSnapCentreAlt : (Float) -> Float by ::snapCentre

/**
 * The assign-by-touch zone's press gesture, bare -- awaits the first
 * down and assigns on contact rather than release.
 */
internal suspend fun AwaitPointerEventScope.crossfaderAssignGesture(input: Input, id: Int, side: Float) {
    // Not consumed, so other handlers still see this touch.
    awaitFirstDown()
    // Sends as a release straight away on contact, with no drag phase before it.
    input(id, side, true)
}
