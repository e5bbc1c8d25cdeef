/*
 * Shows one row per deck of the set, all rows sharing the column's height. Each row draws the
 * deck's loaded track as a zoomed wave with its overlays, plus a header with the title and the
 * time left. A row takes the play position from the playhead at the current frame time and wraps
 * it into an active loop. A seek gesture, through seekPreview, can take over both the position and
 * the window. The same window goes to the wave and to the cue flags, so the two line up.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.audio.ZoomWave
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.loopMs
import com.brariria.link.wrapInLoop

/**
 * The set's decks as scrolling waves, one row each sharing the height: the zoomed wave around the
 * playhead with its beat grid, loop, phrases and hot cues, the title and the time left. A tap or a
 * drag on a row seeks.
 */
@Composable
fun WaveformSurface(
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    deckNotes: Map<Role, String?>,
    zoomWaves: Map<Role, ZoomWave>,
) {
    val measurer = rememberTextMeasurer()
    val labels = remember(measurer) {
        PhraseLabels(measurer, TextStyle(color = Palette.text2, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = Sora))
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // key(deck) ties each row's remembered seek callback and window holder to its deck, so
        // reordering the decks doesn't hand one deck's state to another.
        for (deck in LocalSetDecks.current) key(deck) {
            WaveRow(deck, values, input, decks[deck], deckNotes[deck], zoomWaves[deck], labels)
        }
    }
}

@Composable
private fun ColumnScope.WaveRow(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    view: DeckView?,
    note: String?,
    zoomWave: ZoomWave?,
    labels: PhraseLabels,
) {
    val color = Palette.role(deck)
    val track = view?.track?.takeIf { it.loaded }
    Box(Modifier.weight(1f).fillMaxWidth()) {
        // Without a loaded track the row shows the deck's note, or a fallback built from its
        // label, and returns before it reads any playhead or control.
        if (track == null) {
            Waveform(ByteArray(0), 0f, color, Modifier.fillMaxSize())
            Text(
                note ?: "${deck.label}: no track loaded", Modifier.align(Alignment.CenterStart).padding(horizontal = 10.dp),
                color = Palette.text3, fontSize = 12.sp,
            )
            return@Box
        }
        val head = view.playhead
        val now = frameClock(head?.playing == true)
        // Controls 88 and 89 of this deck go to loopMs as beats and start; a missing value counts
        // as 0.
        val loopBeats = values[Control.id(deck, 88)] ?: 0f
        val loopStart = values[Control.id(deck, 89)] ?: 0f
        // The playhead's position at this frame is moved back into the loop when loopMs gives a
        // start and length, then clamped to 0..duration. Without a playhead the position is 0.
        val pos = head?.let {
            val p = it.positionAt(now)
            (loopMs(loopBeats, loopStart, track.bpm, track.durationMs)?.let { (st, len) -> wrapInLoop(p, st, len) } ?: p)
                .coerceIn(0.0, track.durationMs.toDouble())
        } ?: 0.0
        // The callback is remembered per input and deck, so seekPreview gets the same instance on
        // every pass.
        val seek = remember(input, deck) { { f: Float, reliable: Boolean -> input.seek(deck, f, reliable) } }
        val shownWindow = remember { WindowRef() }
        val shown = seekPreview(track.serial, head, track.durationMs, seek) { shownWindow.value }
        // While a seek is previewed, its target fraction replaces the playhead. at is the same
        // point in ms: a target of 0.25 on a 240000 ms track gives 60000.
        val frac = shown.target ?: (pos / track.durationMs).toFloat()
        val at = shown.target?.let { it.toDouble() * track.durationMs } ?: pos
        // A window held by the gesture wins. Otherwise the window is centred on at, with a
        // half-width of ZOOM_HALF_MS[0] scaled by the deck's wave rate.
        val window = shown.held ?: zoomWindow(at, track.durationMs, ZOOM_HALF_MS[0] * waveRate(deck, values))
        // Stored after the window is chosen, so the next seek gesture maps against what this pass draws.
        shownWindow.value = window
        val grid = track.bpm?.let { BeatGrid(it, track.firstBeatMs, track.durationMs, Control.beatsPerBar(deck, values)) }
        // The fine zoom, once it belongs to this track; the coarse track peaks are not stretched.
        val zoom = zoomWave?.takeIf { it.serial == track.serial && it.mix.isNotEmpty() }
        // Control 123 is a position in ms, where a negative or absent value means none. It is
        // passed on as a fraction: 30000 on a 240000 ms track gives 0.125.
        val loopIn = (values[Control.id(deck, 123)] ?: -1f).takeIf { it >= 0f }?.let { it / track.durationMs }
        Waveform(
            zoom?.mix ?: ByteArray(0), frac, color, Modifier.fillMaxSize().then(shown.modifier),
            grid, window, 1, zoom?.span(track.durationMs) ?: 1f,
            endAlert(track.durationMs - at),
            loopSpan(loopBeats, loopStart, track.bpm, track.durationMs),
            loopIn, zoom?.bass,
            phrases = LocalPhrases.current.of(deck, track),
            durationMs = track.durationMs,
            phraseLabels = labels,
            bandGap = 4.dp,
        )
        CueFlags(cueMarks(deck, values, track.durationMs), window, Modifier.fillMaxSize(), 12.dp)
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                track.title.ifEmpty { "Untitled" }, Modifier.weight(1f), color = Palette.text, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The time left counts from at, so a previewed seek changes it too. Below 30 s left,
            // for example 25000 ms, it takes the clip colour.
            Text(
                "-" + formatTime(track.durationMs - at), color = if (track.durationMs - at < 30_000) Palette.clip else Palette.text,
                fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            )
        }
    }
}
