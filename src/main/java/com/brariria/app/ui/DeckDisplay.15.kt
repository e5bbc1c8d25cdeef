/*
 * Builds the compact phone deck header: a progress strip tinted per deck, with a one-line title or
 * note and a time readout on top of it. PhoneDeckHeader reads three control values for the deck
 * and passes them through deckHeaderUpdate to the caller's leadUpdate. It shows that model's
 * phonePlace as the time. Seeking is wired only when a view with a positive duration exists. Each
 * seek goes to onInput as control 7 of the same deck, the slot that also supplies playTime.
 */
package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.audio.ZoomWave
import com.brariria.link.Control
import com.brariria.link.DeckTrack
import com.brariria.link.DeckView
import com.brariria.link.Role

@Composable
private fun PhoneDeckHeader(
    deck: Role,
    view: DeckView?,
    values: Map<Int, Float>,
    loading: String?,
    onInput: Input,
    leadUpdate: (Float, Float, Float) -> DeckHeaderModel,
    modifier: Modifier = Modifier,
) {
    // Missing entries in values fall back to 0f, so a model is still built before any control
    // value arrives.
    val header = deckHeaderUpdate(
        bpm = values[Control.id(deck, 3)] ?: 0f,
        leadTime = values[Control.id(deck, 6)] ?: 0f,
        playTime = values[Control.id(deck, 7)] ?: 0f,
        leadUpdate = leadUpdate,
    )
    val note = leadNote(view?.state, view?.error, loading)
    // Fraction played, clamped to 0..1: position 30 over duration 120 gives 0.25, and a position
    // past the end gives 1. A missing view or a zero duration gives 0 instead of dividing by zero.
    val progress = if (view != null && view.duration > 0f) {
        (view.position / view.duration).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Same test as the progress guard; when it is false, takeIf below hands Progress a null
    // onSeek.
    val interactive = view != null && view.duration > 0f
    Box(
        modifier = modifier.fillMaxWidth().heightIn(min = 22.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Progress(
            pos = progress,
            onSeek = { at: Float, z: Boolean -> phoneDeckHeaderSeek(onInput, deck, at, z) }.takeIf { interactive },
            height = 22.dp,
            accent = if (deck == Role.A) Palette.a else Palette.b,
            waveform = view?.waveform.orEmpty(),
            width = null,
            cue = null,
            drawWave = { off, positions, width, hp, n, c ->
                ZoomWave.draw(off, positions, width, hp, n, null, c)
            },
            overlay = {
                PhoneDeckHeaderContent(note, view?.track, header.phonePlace)
            },
        )
    }
}

@Composable
private fun PhoneDeckHeaderContent(
    note: String?,
    track: DeckTrack?,
    phonePlace: PhonePlace,
) {
    // The translucent ground keeps the text readable over the strip. An empty title shows
    // "Untitled", while a missing track with no note shows an empty string.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 22.dp)
            .background(Palette.ground.copy(alpha = 0.72f))
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A pending note replaces the track title
        Text(
            note ?: track?.title?.ifEmpty { "Untitled" } ?: "",
            modifier = Modifier.weight(1f),
            color = if (note != null) Palette.clip else Palette.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The title's weight(1f) takes the remaining width, so a long title is ellipsized instead
        // of pushing the time out of the row.
        Box(Modifier.size(8.dp))
        PhoneTime(phonePlace)
    }
}

private fun viewFor(deck: Role): DeckView? = null

/**
 * Forwards the position and flag unchanged to onInput under control 7 of the given deck.
 */
private fun phoneDeckHeaderSeek(onInput: Input, deck: Role, at: Float, z: Boolean) {
    onInput(Control.id(deck, 7), at, z)
}

private fun phoneDeckHeaderJump(onInput: Input, deck: Role, sign: Int) {
    onInput(Control.id(deck, 9), sign.toFloat(), true)
}

/**
 * Calls leadUpdate with its arguments in the order bpm, leadTime, playTime.
 */
private fun deckHeaderUpdate(
    bpm: Float,
    leadTime: Float,
    playTime: Float,
    leadUpdate: (Float, Float, Float) -> DeckHeaderModel,
): DeckHeaderModel = leadUpdate(bpm, leadTime, playTime)
