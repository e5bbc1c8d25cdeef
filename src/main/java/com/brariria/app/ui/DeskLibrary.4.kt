package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.Download
import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.Role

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
    // Row position in the window, refreshed on every layout. Gesture offsets are local to the row,
    // so adding this gives window coordinates; with the row at (0, 300) a touch at (40, 12)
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
            .onGloballyPositioned { origin.value = it.positionInWindow() }
            // Keyed on the track only: the deck values and the load callback are read live
            // through rememberUpdatedState, so a change to either doesn't restart a gesture
            // that is under way, and a reused row can't arm a gesture over the wrong track.
            .pointerInput(t.id) {
                // The long press keeps a plain touch free for the list to scroll; only a held
                // press starts a deck load drag.
                detectDragGesturesAfterLongPress(
                    onDragStart = { at -> LoadDrag.start(t, origin.value + at) },
                    onDrag = { change, _ -> LoadDrag.move(origin.value + change.position, nowState.value) },
                    onDragEnd = { LoadDrag.drop(nowState.value)?.let { loadState.value(it) } },
                    onDragCancel = { LoadDrag.cancel() },
                )
            }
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
        val sameKey = fit?.key != null && fit.deck != on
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
            color = if ((sameKey)) Palette.ok else Palette.text2,
            fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            maxLines = 1,
        )
        Text(
            t.durationMs?.let(::formatTime) ?: "",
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
