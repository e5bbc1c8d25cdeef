package com.brariria.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brariria.app.audio.ZoomWave
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role

/** Zoom half-widths (ms); the second, split in eight, stands in for a beat
 *  while the track has no usable tempo. */
private val ZOOM_HALF_MS = doubleArrayOf(2_000.0, 5_000.0, 8_000.0, 15_000.0, 30_000.0)

/**
 * A deck's phone header: the waveform sheet, a small gap, then a full-width
 * row laid out by the space it gets.
 */
@Composable
fun PhoneDeckHeader(
    deck: Role,
    view: DeckView?,
    values: Map<Int, Float>,
    note: String?,
    input: Input,
    /** This deck's high-res mix; drawn only once it matches the loaded track. */
    zoomWave: ZoomWave?,
    compact: Boolean = false,
    /** The reference deck, if any. */
    ref: Role? = null,
    refPlaying: Boolean = false,
    /** Looks up a deck's live view. */
    refView: ((Role) -> DeckView?)? = { null },
) {
    val track = view?.track?.takeIf { it.loaded }
    val accent = Palette.role(deck)
    val playhead = view?.playhead
    // A duration of 0 means no track; the divisions below check for it first.
    val dur = track?.durationMs ?: 0
    // A serial of -1 stands for no loaded track.
    val activeSerial = track?.serial ?: -1

    // The seek lambda is kept per input and deck, and is null while no track is loaded.
    val seek = remember(input, deck) {
        { at: Float, fine: Boolean ->
            input.seek(deck, at, fine)
        }
    }.takeIf { track != null }
    /*
     * [closeWindow] is the window the settling seek preview reads its
     * position from; it is renewed per deck.
     */
    val closeWindow = remember(deck) { WindowRef() }
    // The lambda reads the window's value when it is called, so later updates to the same window
    // are seen.
    val closeAt = remember(closeWindow) {
        { closeWindow.value }
    }
    val displaySeek = seekPreview(
        activeSerial,
        playhead,
        dur,
        seek,
        true,
        closeAt,
    )
    // The unsmoothed preview, without the close window.
    val rawSeek = seekPreview(activeSerial, playhead, dur, seek)
    val loopBeats = values[Control.id(deck, 88)] ?: 0f
    val loopStartMs = values[Control.id(deck, 89)] ?: 0f
    // Keeps frames coming while a seek preview settles during playback.
    frameClock(displaySeek.target != null && playhead?.playing == true)
    val place =
        PhonePlace(
            track,
            playhead,
            dur,
            loopBeats,
            loopStartMs,
            displaySeek,
            rawSeek,
        )
    val phrases = track?.let { of(LocalPhrases.current, deck, it) }
    val loop = if (track != null) {
        loopSpan(loopBeats, loopStartMs, track.bpm, track.durationMs)
    } else {
        null
    }
    // Loop-in as a fraction of the track; negative means none.
    val startRaw = values[Control.id(deck, 123)] ?: -1f
    // This also requires a positive duration, since the value is divided by it.
    val liveStart = startRaw.takeIf { it >= 0f && dur > 0 }
    val liveStartFrac = liveStart?.let { it / dur }
    val cues = remember(values, deck, dur) { cueMarks(deck, values, dur) }
    val beatsPerBar = Control.beatsPerBar(deck, values)
    // The grid is rebuilt only when tempo, first beat, duration or bar length change, and is null
    // without a tempo or a duration.
    val grid = remember(track?.bpm, track?.firstBeatMs, dur, beatsPerBar) {
        track
            ?.let { loaded ->
                loaded.bpm
                    ?.takeIf { dur > 0 }
                    ?.let {
                        BeatGrid(
                            it,
                            loaded.firstBeatMs,
                            dur,
                            beatsPerBar,
                        )
                    }
            }
    }
    // The high-res mix is used only when its serial matches the loaded track, it has samples and
    // the duration is positive; otherwise it stays null.
    val zoomReady = zoomWave?.takeIf {
        track != null && it.serial == track.serial && it.mix.isNotEmpty() && dur > 0
    }
    // A track with a positive tempo gives one beat as 60000/bpm, so 120 bpm gives 500 ms;
    // otherwise a beat is 5000/8 = 625 ms. At rate 1 on a 240000 ms track, half is 8 × 500 /
    // 240000 ≈ 0.0167, and a zero duration falls back to 0.5.
    val beatMs = track?.bpm?.takeIf { it > 0f }?.let { 60_000.0 / it } ?: (ZOOM_HALF_MS[1] / 8)
    // Half the zoomed span as a fraction of the track: eight beats at the playing rate.
    val half = if (dur > 0) (8 * beatMs * waveRate(deck, values) / dur).toFloat() else 0.5f
    PhoneWaves(
        place,
        accent,
        half,
        phrases,
        loop,
        liveStartFrac,
        cues,
        grid,
        zoomReady,
        compact,
        closeWindow,
    ) {
        PhoneTime(place)
        if (track != null && note != null) {
            Text(note, color = Palette.text3, fontSize = 12.sp, maxLines = 1)
        }
    }
    Gap(6)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        PhoneDeckRow(
            playhead,
            deck,
            values,
            track,
            accent,
            view,
            ref,
            refPlaying,
            refView,
            phrases,
            input,
            loopBeats,
            maxWidth,
        )
    }
}

/**
 * The track's remaining time, in the clip colour for the last 30 seconds.
 */
@Composable
private fun PhoneTime(
    place: PhonePlace,
) {
    val loaded = place.track != null
    val shown =
        if (loaded) {
            place.read().second.toDouble()
        } else {
            0.0
        }
    // Remaining time is the duration less the shown position in milliseconds.
    val remaining = place.duration - shown
    Text(
        text =
            if (loaded) {
                "-${formatTime(remaining)}"
            } else {
                "-:--"
            },
        color =
            when {
                !loaded -> Palette.text3
                remaining < 30_000.0 -> Palette.clip
                else -> Palette.text
            },
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        softWrap = false,
    )
}
