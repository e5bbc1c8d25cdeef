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
        if (LocalBooth.current) DeckHeader(deck, view, values, note, input, zoomWave)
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

/** Play, cue and sync: each sends 1 on press and 0 on release. */
@Composable
private fun TransportPads(deck: Role, values: Map<Int, Float>, input: Input, height: Int) {
    val keys = DeckKeys.of(deck)
    val color = Palette.role(deck)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Pad("PLAY", color, Modifier.weight(1f), height, lit = values[Control.id(deck, 64)] == 1f,
            glyph = playPauseGlyphLambda, hint = keys.play) { input(Control.id(deck, 1), if (it) 1f else 0f, true) }
        Pad("CUE", Palette.cue, Modifier.weight(1f), height, hint = keys.cue) { input(Control.id(deck, 2), if (it) 1f else 0f, true) }
        Pad("SYNC", color, Modifier.weight(1f), height, lit = values[Control.id(deck, 67)] == 1f, hint = keys.sync) {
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
