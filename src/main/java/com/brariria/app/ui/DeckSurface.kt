package com.brariria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.audio.ZoomWave
import com.brariria.link.BeatFx
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import com.brariria.link.DeckPlayhead
import com.brariria.link.systemMicros
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.atan2

/**
 * One deck: its header (the booth's or the phone's), the phrase and phase guide, play, cue and
 * sync, eight pads in the picked mode (hot cues, loops, beat jumps or beat effects) and the tempo
 * fader.
 */
@Composable
fun DeckSurface(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    view: DeckView?,
    note: String?,
    zoomWave: ZoomWave?,
    partner: Role?,
    partnerPlaying: Boolean,
    other: (Role) -> DeckView?,
) {
    Column {
        if (LocalBooth.current) DeckHeader(deck, view, values, note, input, zoomWave) { size -> Jog(deck, view, input, size) }
        else PhoneDeckHeader(deck, view, values, note, input, zoomWave, ref = partner, refPlaying = partnerPlaying, refView = other)
        DeckGuide(deck, view, partner, partnerPlaying, other, values)
        Gap(12)
        TransportPads(deck, values, input, 52)
        Gap(12)
        PadModes(deck, values, input)
        Gap(8)
        DeckPads(deck, values, input, view)
        Gap(12)
        SliderRow("Tempo") {
            StateSlider(Control.id(deck, 5), values, input, Palette.role(deck), -1f..1f, snap = { snapTempo(it, Control.tempoSpan(deck, values)) })
        }
        Text(
            "%+.1f%%".format(Control.tempoChange(deck, values) * 100), Modifier.fillMaxWidth(),
            color = Palette.text3, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        )
    }
}

/** Milliseconds of music in one turn of the platter, as on a record at 33⅓ rpm. */
private const val TURN_MS = 1_800.0

/** Where the music has turned the platter to at [now], in radians. */
private fun musicAngle(head: DeckPlayhead, now: Long = systemMicros()): Float =
    ((head.positionAt(now) / TURN_MS % 1.0) * 2 * PI).toFloat()

/**
 * The deck's jog: the platter turns with the music. Holding its middle takes hold of the track
 * and turns it by hand (deck controls 4 and 3); turning the rim bends it (control 8).
 */
@Composable
private fun Jog(deck: Role, view: DeckView?, input: Input, size: Dp) {
    val head = view?.playhead?.takeIf { it.serial == view.track.serial && view.track.loaded }
    val color = Palette.role(deck)
    val bending = remember { mutableStateOf(false) }
    val held = remember { mutableStateOf<Float?>(null) }
    val rimAngle = remember { mutableFloatStateOf(0f) }
    val letGo = remember { mutableStateOf<Pair<Float, Long>?>(null) }
    val trail = remember { Trail() }
    val now = frameClock(head?.playing == true || held.value != null || letGo.value != null)
    // After a let-go the platter eases back onto the music over 300 ms.
    val settle = letGo.value?.let { (offset, at) -> offset * (1f - ((now - at) / 300_000f).coerceIn(0f, 1f)) } ?: 0f
    val angle = held.value ?: head?.let { musicAngle(it, now) + settle } ?: 0f
    val shown = rememberUpdatedState(angle)
    val headNow = rememberUpdatedState(head)
    val report = rememberUpdatedState<(Float, Boolean?, Boolean, Long) -> Unit> { delta, resume, bend, at ->
        if (resume != null) input(Control.id(deck, 4), if (resume) 1f else 0f, true, at)
        if (delta != 0f) input(Control.id(deck, if (bend) 8 else 3), delta, true, at)
    }
    Canvas(
        Modifier.size(size).then(
            if (head == null) Modifier else Modifier.pointerInput(deck) {
                awaitEachGesture {
                    jogWheelGesture(
                        bending, { shown.value }, held, { report.value }, rimAngle,
                        { headNow.value ?: DeckPlayhead(0, 0.0, systemMicros(), 0f, false) }, letGo,
                        { systemMicros() }, ::musicAngle,
                    )
                }
            }
        ),
    ) {
        val r = this.size.minDimension / 2
        drawCircle(Palette.surface2, r)
        drawCircle(if (bending.value) color else Palette.line, r - 1.5.dp.toPx(), style = Stroke(3.dp.toPx()))
        fun mark(a: Float, c: Color) = drawLine(
            c, center + Offset(cos(a), sin(a)) * (r * 0.35f), center + Offset(cos(a), sin(a)) * (r * 0.9f),
            3.dp.toPx(), StrokeCap.Round,
        )
        // Turns per second: a record's pace times the deck's rate while it plays.
        val pace = if (head?.playing == true && held.value == null) head.rate * 1000f / TURN_MS.toFloat() else 0f
        val ghosts = trail.ghosts(angle, now, pace, steady = head?.playing == true && held.value == null)
        for (k in 0 until ghosts.size) mark(ghosts.angles[k], color.copy(alpha = 0.5f * ghosts.fade * (1f - k.toFloat() / ghosts.size)))
        mark(angle, color)
    }
}

/** Play, cue and sync: each sends 1 on press and 0 on release. */
@Composable
private fun TransportPads(deck: Role, values: Map<Int, Float>, input: Input, height: Int) {
    val keys = DeckKeys.of(deck)
    val color = Palette.role(deck)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Pad("PLAY", color, Modifier.weight(1f), height, lit = values[Control.id(deck, 64)] == 1f,
            glyph = playPauseGlyphLambda, hint = keys.play) { input(Control.id(deck, 1), if (it) 1f else 0f, true) }
        Pad("CUE", Palette.cue, Modifier.weight(1f), height, hint = keys.cue) { input(Control.id(deck, 2), if (it) 1f else 0f, true) }
        Pad("SYNC", color, Modifier.weight(1f), height, lit = values[Control.id(deck, 65)] == 1f, hint = keys.sync) {
            input(Control.id(deck, 6), if (it) 1f else 0f, true)
        }
    }
}

/** The pad modes: hot cues and loops (deck control 11), then the beat jumps and effects the pads can own. */
@Composable
private fun PadModes(deck: Role, values: Map<Int, Float>, input: Input) {
    val own = DeskOwn.picks[deck]
    val loops = values[Control.id(deck, 11)] == 1f
    val modes = listOf(
        Triple("HOT CUE", own == null && !loops) { DeskOwn.picks.remove(deck); input(Control.id(deck, 11), 0f, true) },
        Triple("LOOP", own == null && loops) { DeskOwn.picks.remove(deck); input(Control.id(deck, 11), 1f, true) },
        Triple("JUMP", own == OwnPads.JUMP) { DeskOwn.picks[deck] = OwnPads.JUMP },
        Triple("FX", own == OwnPads.FX) { DeskOwn.picks[deck] = OwnPads.FX },
    )
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Palette.surface2).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        for ((label, on, pick) in modes) {
            Box(
                Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (on) Palette.surface3 else Palette.surface2).clickable(onClick = pick),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Palette.text else Palette.text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** The eight pads, in two rows of four, doing what the deck's pad mode says. */
@Composable
private fun DeckPads(deck: Role, values: Map<Int, Float>, input: Input, view: DeckView?) {
    val keys = DeckKeys.of(deck)
    val color = Palette.role(deck)
    val own = DeskOwn.picks[deck]
    val loops = values[Control.id(deck, 11)] == 1f
    val cues = cueMarks(deck, values, view?.track?.durationMs ?: 0)
    val active = (values[Control.id(Role.BEAT_FX, 16)] ?: 0f).toInt()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in 0 until 2) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (col in 0 until 4) {
                val slot = row * 4 + col
                val hint = keys.pads.getOrNull(slot)
                val mod = Modifier.weight(1f)
                when (own) {
                    null -> if (loops) {
                        val (code, beats) = Control.loopPad(slot, Control.shortLoops(deck, values))
                        Pad(Control.loopLabel(beats), color, mod, 48, lit = values[Control.id(deck, 88)] == beats,
                            fontSize = 14, hint = hint) { input(Control.id(deck, code), if (it) 1f else 0f, true) }
                    } else {
                        val set = cues.any { it.slot == slot }
                        Pad("${slot + 1}", Palette.hotCues[slot], mod, 48, outlined = !set, fontSize = 14, hint = hint,
                            secondary = if (set) ({ input(Control.id(deck, 24 + slot), 1f, true) }) else null,
                        ) { input(Control.id(deck, 16 + slot), if (it) 1f else 0f, true) }
                    }
                    OwnPads.JUMP -> {
                        val beats = JUMP_BEATS[slot]
                        Pad(if (beats < 0f) "\u2212${Control.loopLabel(-beats)}" else "+${Control.loopLabel(beats)}", color, mod, 48,
                            outlined = true, fontSize = 14, hint = hint) { down ->
                            if (down) view?.let { v -> beatJump(v, values, deck, beats)?.let { input(Control.id(deck, 7), it, true) } }
                        }
                    }
                    OwnPads.FX -> {
                        val fx = PAD_FX[slot]
                        Pad(BeatFx.NAMES[fx], Palette.beatFx, mod, 48, lit = BeatFx.isOn(active, fx), fontSize = 12, hint = hint) { down ->
                            if (down) FxRoute.only(deck, values, input)
                            input(Control.id(Role.BEAT_FX, fx), if (down) 1f else 0f, true)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two partner decks side by side, left deck first, each a compact phone header with play, cue and
 * sync, over the crossfader.
 */
@Composable
fun PairedDecks(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    deckNotes: Map<Role, String?>,
    zoomWaves: Map<Role, ZoomWave>,
) {
    val pair = if (deck.leftSide) listOf(deck, deck.partner) else listOf(deck.partner, deck)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (d in pair) key(d) {
            val ref = pair.first { it != d }
            PhoneDeckHeader(
                d, decks[d], values, deckNotes[d], input, zoomWaves[d], compact = true,
                ref = ref, refPlaying = decks[ref]?.playhead?.playing == true, refView = { decks[it] },
            )
            Gap(6)
            TransportPads(d, values, input, 44)
        }
        SliderRow("Crossfader", 74) {
            StateSlider(Control.id(Role.MIXER, 1), values, input, Palette.mixer, -1f..1f, snap = snapCentreRef)
        }
    }
}

/** The play pad's glyph: a triangle beside two bars. */
@Composable
fun PlayPauseGlyph(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val h = size.height
        val w = size.width
        // The triangle takes the left half, the bars the right.
        val tri = Path().apply { moveTo(w * 0.1f, 0f); lineTo(w * 0.45f, h / 2f); lineTo(w * 0.1f, h); close() }
        drawPath(tri, color)
        val bar = w * 0.12f
        drawRect(color, Offset(w * 0.58f, 0f), Size(bar, h))
        drawRect(color, Offset(w * 0.78f, 0f), Size(bar, h))
    }
}

/**
 * A deck on one strip row: its letter, the title, the time left, the whole track's wave with the
 * part played, and small play and cue pads.
 */
@Composable
fun DeskDeckStrip(role: Role, values: Map<Int, Float>, input: Input, view: DeckView?) {
    val track = view?.track?.takeIf { it.loaded }
    val color = Palette.role(role)
    val head = view?.playhead
    val now = frameClock(head?.playing == true)
    val at = head?.let { h -> track?.let { h.positionAt(now).coerceIn(0.0, it.durationMs.toDouble()) } } ?: 0.0
    val played = track?.let { (at / it.durationMs).toFloat() } ?: 0f
    Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            role.letter, Modifier.clip(RoundedCornerShape(5.dp)).background(color).padding(horizontal = 7.dp, vertical = 2.dp),
            color = Palette.onAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            track?.title?.ifEmpty { "Untitled" } ?: "No track loaded", Modifier.weight(1f),
            color = if (track != null) Palette.text else Palette.text3, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            if (track != null) "-${formatTime(track.durationMs - at)}" else "-:--",
            color = Palette.text2, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
        )
        Waveform(track?.wave ?: ByteArray(0), played, color, Modifier.width(120.dp).height(24.dp))
        Pad("PLAY", color, Modifier.width(46.dp), 28, lit = values[Control.id(role, 64)] == 1f, fontSize = 10) {
            input(Control.id(role, 1), if (it) 1f else 0f, true)
        }
        Pad("CUE", Palette.cue, Modifier.width(46.dp), 28, fontSize = 10) { input(Control.id(role, 2), if (it) 1f else 0f, true) }
    }
}

/** Reference to [snapCentre] used by the paired decks. */
internal val snapCentreRef: (Float) -> Float = ::snapCentre

/**
 * The jog wheel's turn gesture.
 */
internal suspend fun AwaitPointerEventScope.jogWheelGesture(
    bending: MutableState<Boolean>,
    shown: () -> Float,
    held: MutableState<Float?>,
    report: () -> (delta: Float, resume: Boolean?, bending: Boolean, at: Long) -> Unit,
    rimAngle: MutableFloatState,
    head: () -> DeckPlayhead,
    letGo: MutableState<Pair<Float, Long>?>,
    stamp: (Long) -> Long,
    musicAngle: (DeckPlayhead) -> Float,
) {
    val down = awaitFirstDown()
    val c = Offset(size.width / 2f, size.height / 2f)
    var last = atan2(down.position.y - c.y, down.position.x - c.x)
    // A down beyond 0.7 of the radius bends the rim; inside it takes hold of the wheel.
    val isBend = (down.position - c).getDistance() > size.width / 2f * 0.7f
    if (isBend) {
        bending.value = true
    } else { // inner wheel: take hold at the shown angle
        held.value = shown()
        report()(0f, true, false, stamp(down.uptimeMillis))
    }
    var upAt: Long? = null
    try {
        while (true) {
            val event = awaitPointerEvent()
            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) { // lifted: remember when
                upAt = stamp(ch.uptimeMillis)
                break
            }
            val a = atan2(ch.position.y - c.y, ch.position.x - c.x)
            // Angle step since the last event, wrapped into [-π, π] so crossing the ±π seam counts
            // as a small turn, not a near-full one.
            var d = a - last
            if (d > PI) d -= 2f * PI.toFloat()
            if (d < -PI) d += 2f * PI.toFloat()
            last = a
            if (d != 0f) {
                if (isBend) {
                    rimAngle.floatValue = (rimAngle.floatValue + d) % (2f * PI.toFloat())
                } else {
                    // A null hold falls back to the shown angle, so the first move starts from
                    // where the wheel appears.
                    held.value = (held.value ?: shown()) + d
                }
                // Report the step in turns, so a quarter turn of π/2 radians becomes 0.25.
                report()((d / (2.0 * PI)).toFloat(), null, isBend, stamp(ch.uptimeMillis))
            }
            ch.consume()
        }
    } finally { // release runs however the gesture ends
        letGo.value = held.value?.let { angle ->
            val h = head()
            // Offset of the released angle from the music's angle, wrapped into [-π, π]; a null
            // hold leaves letGo null.
            var offset = (angle - musicAngle(h)) % (2f * PI.toFloat())
            if (offset > PI) offset -= 2f * PI.toFloat()
            if (offset < -PI) offset += 2f * PI.toFloat()
            Pair(offset, systemMicros())
        }
        held.value = null
        bending.value = false
        // A rim bend never took hold, so only an inner grab reports the resume as false, at the
        // lift time or now.
        if (!isBend) report()(0f, false, false, upAt ?: systemMicros())
    }
}
