package com.brariria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brariria.app.audio.ZoomWave
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import com.brariria.link.loopBpm
import com.brariria.link.loopMs
import com.brariria.link.wrapInLoop

/**
 * The track header for one deck: title and artist, tempo and key, and the waveform with its beat grid
 * and cue flags. [zoomWave] is the decoded fine zoom, or null until it arrives (the unzoomed header
 * then falls back to the track's own peaks).
 */
@Composable
fun DeckHeader(
    view: DeckView?,
    lead: (@Composable RowScope.() -> Unit)?,
    loading: String?,
    color: Color,
    values: Map<Int, Float>,
    deck: Role,
    input: Input? = null,
    zoomWave: ZoomWave? = null,
) {
    Column {
        val track = view?.track
        if (track != null && track.loaded) {
            // The playhead, wrapped into the active loop when one is set.
            val head = view.playhead
            val now = frameClock(head?.playing == true)
            // Missing control values read as 0.
            val loopBeats = values[Control.id(deck, 88)] ?: 0f
            val loopStart = values[Control.id(deck, 89)] ?: 0f
            val pos = head?.let {
                // The position is extrapolated to the frame time. A missing playhead leaves the
                // position at 0.
                val p = it.positionAt(now)
                (loopMs(loopBeats, loopStart, track.bpm, track.durationMs)
                    ?.let { (st, len) -> wrapInLoop(p, st, len) } ?: p)
                    .coerceIn(0.0, track.durationMs.toDouble())
            } ?: 0.0
            // Seeking from the waveform needs a deck that takes input.
            val seek = input?.let { inp -> remember(inp, deck.ordinal) { { f: Float, _: Boolean -> inp.seek(deck, f) } } }
            // Zooming is per deck; level 0 shows the whole track.
            val level = DeckZoom.level(deck)
            val zoomed = level > 0
            // The last window drawn, read back by the seek preview so a gesture maps against
            // the coordinates actually on screen.
            val shownWindow = remember { WindowRef() }
            // The lambda reads the window at gesture time, so it sees the value stored further
            // down (after this composition computes it), not the one current when the preview was
            // created.
            val shown = seekPreview(track.serial, view.playhead, track.durationMs, seek) { shownWindow.value }
            // A preview target overrides the playhead. A zero duration gives 0 rather than
            // dividing by zero; for example, 30000 ms into a 120000 ms track gives 0.25.
            val frac = shown.target ?: (if (track.durationMs > 0) (pos / track.durationMs).toFloat() else 0f)
            // The same position in ms. A target of 0.5 on a 240000 ms track gives 120000.
            val at = shown.target?.let { it.toDouble() * track.durationMs } ?: pos
            // The deck's audio rate: the playhead's own while it moves, else the pitch fader.
            val haveRate = head?.let { it.playing || it.rate > 0f } == true
            // With a tempo change of 0.08, rate is 1.08, so a 125 BPM track reads 135.0 BPM.
            val rate = if (haveRate) head!!.rate.toDouble() else 1.0 + Control.tempoChange(deck, values)
            // A loop synced to tempo reports the loop's BPM instead of the track's.
            val loopTempo = track.bpm?.let { bpm ->
                val sync = (values[Control.id(deck, 124)] ?: 0f) == 1f
                // Sync counts as on only when the control is exactly 1.
                if (sync) loopBpm(loopBeats, bpm, rate) else null
            }
            // The key-lock readout: the track's key and its shift in semitones.
            val keyShift = (values[Control.id(deck, 9)] ?: 0f).toInt()
            var choosing by remember { mutableStateOf(false) }
            if (choosing && input != null) {
                KeyDialog(track.key, keyShift, color,
                    onPick = remember(input, deck.ordinal) { { s: Int -> input.keyLock(deck, false, s) } },
                    onDismiss = remember { { choosing = false } })
            }

            // The key with its shift; without a lead slot, a deck that takes input opens the chooser on tap.
            @Composable
            fun Key(size: Int) {
                val name = track.key.ifEmpty { "—" }
                Text(
                    if (keyShift != 0) "%s %+d".format(name, keyShift) else name,
                    color = color, fontSize = size.sp, fontFamily = FontFamily.Monospace, maxLines = 1,
                    modifier = if (lead == null && input != null) Modifier.clickable { choosing = true } else Modifier,
                )
            }

            // A deck that takes input shows the key slot even without a key, so the chooser stays
            // reachable.
            val hasKey = track.key.isNotEmpty() || keyShift != 0 || input != null
            if (lead != null) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        lead()
                        Column(Modifier.weight(1f)) {
                            Text(track.title.ifEmpty { "Untitled" }, color = Palette.text, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(track.artist, color = Palette.text2, fontSize = 13.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        // A synced loop's tempo takes precedence over the track tempo scaled by
                        // the rate.
                        val tempo = loopTempo ?: track.bpm?.let { it * rate }
                        if (tempo != null) {
                            Text("%.1f BPM".format(tempo), color = color, fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                        if (hasKey) Key(13)
                    }
                }
                Gap(8)
                BoothRoutes(deck, values, input)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(track.title.ifEmpty { "Untitled" }, color = Palette.text, fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    OutputTags(deck, values)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(track.artist, color = Palette.text2, fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The LOOP label marks the tempo as the loop's rather than the full track's.
                    if (loopTempo != null) {
                        Text("LOOP ", color = Palette.text2, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold)
                        Text("%.1f BPM".format(loopTempo), color = color, fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace)
                    } else track.bpm?.let {
                        Text("%.1f BPM".format(it * rate), color = color, fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                    if (hasKey) {
                        // loopTempo needs a track BPM, so this check covers both tempo readouts.
                        if (track.bpm != null) {
                            Text(" · ", color = color, fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                        Key(13)
                    }
                }
            }
            // The load/analyze status only shows when present.
            if (loading != null) {
                Text(loading, color = Palette.text3, fontSize = 12.sp)
            }
            Gap(8)
            // A held seek preview keeps its own window; otherwise the zoom follows the playhead,
            // scaled by the deck's wave rate, and unzoomed shows the whole track.
            val window = shown.held ?: if (zoomed)
                // Zoom levels start at 1, so level 1 uses the first half-width.
                zoomWindow(at, track.durationMs, ZOOM_HALF_MS[level - 1] * waveRate(deck, values))
            else WaveWindow.WHOLE
            // Stored after the window is chosen, so the next seek gesture maps against exactly
            // what this pass draws.
            shownWindow.value = window
            // The beat grid needs an analysed BPM and a known duration; only the zoomed wave draws it.
            val grid = track.bpm?.let { bpm ->
                if (track.durationMs > 0) BeatGrid(bpm, track.firstBeatMs, track.durationMs, Control.beatsPerBar(deck, values)) else null
            }
            // The decoded fine zoom, used only while it belongs to this track and has peaks.
            val zW = zoomWave?.takeIf { it.serial == track.serial && it.mix.isNotEmpty() && track.durationMs > 0 }
            // Unzoomed, the fine zoom is only used if it covers the whole track.
            val levels = if (zoomed) zW else zW?.takeIf { it.covers(track.durationMs) }
            // Zoomed without a usable fine zoom, the wave is drawn empty rather than stretching
            // the coarse track peaks.
            val overview = levels?.mix ?: if (zoomed) ByteArray(0) else track.wave
            Box(Modifier.fillMaxWidth().height(44.dp)) {
                // A cue point, as a fraction of the track; negative means none.
                val cue = (values[Control.id(deck, 123)] ?: -1f)
                    .takeIf { it >= 0f && track.durationMs > 0 }
                    ?.let { it / track.durationMs }
                // The grid subdivision is 4 × beatsPerBar (16 in 4/4) below the deepest level and
                // 1 at the deepest. endAlert gets the ms remaining from the shown position.
                Waveform(
                    overview, frac, color, Modifier.fillMaxSize().then(shown.modifier),
                    if (zoomed) grid else null, window,
                    if (level < ZOOM_HALF_MS.size) 4 * (grid?.beatsPerBar ?: 4) else 1,
                    levels?.span(track.durationMs) ?: 1f,
                    endAlert(track.durationMs - at),
                    loopSpan(loopBeats, loopStart, track.bpm, track.durationMs),
                    cue,
                    levels?.bass,
                    phrases = LocalPhrases.current.of(deck, track),
                    durationMs = track.durationMs,
                )
                // Flags use the same window as the wave, so they line up with it when zoomed.
                CueFlags(cueMarks(deck, values, track.durationMs), window, Modifier.fillMaxSize(), 12.dp)
            }
            Gap(4)
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Gets the previewed position while a seek is held, not the live playhead.
                TransportButtonRow(deck, track, at, input, values, zoomed, level, lead != null)
            }
        } else {
            if (lead != null) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    DeckHeaderBodyLine(deck, values, input, lead, loading)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A loading status replaces the "No track loaded" text.
                    Text(loading ?: "No track loaded", color = Palette.text3, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    OutputTags(deck, values)
                }
                // While loading, a blank line holds the prompt's place.
                Text(if (loading != null) " " else "Load one from Playlist.", color = Palette.text3, fontSize = 12.sp)
            }
            Gap(8)
            // An empty wave keeps the 44 dp height, so the layout does not jump when a track
            // loads.
            Waveform(ByteArray(0), 0f, color, Modifier.fillMaxWidth().height(44.dp))
        }
    }
}
