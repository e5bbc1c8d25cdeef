package com.brariria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
