package com.brariria.app.ui

import androidx.compose.ui.unit.dp
import com.brariria.console.Track
import com.brariria.link.Control
import com.brariria.link.DeckView
import com.brariria.link.Role
import kotlin.math.abs

private val CAMELOT = Regex("^(\\d{1,2})([ABab])$")

private val TAG_W = 18.dp
private val WAVE_W = 72.dp
private val BPM_W = 48.dp
private val KEY_W = 34.dp
private val TIME_W = 38.dp

// --- Match: "fit" the library to a deck ------------------------------------
// The library narrows to tracks that fit the chosen deck — same / adjacent
// Camelot key (±1 hour, or the A/B partner) and a BPM within a few % (or at
// double/half time).

private const val BPM_FIT = 0.06 // within ~6%

/** The deck to fit to, among the loaded decks heard on the main mix; null when there is none. */
internal fun fitTo(decks: Map<Role, DeckView>, values: Map<Int, Float>): FitTo? {
    val live = Role.DECKS.filter { d ->
        decks[d]?.track?.loaded == true &&
            (values[Control.id(d, 64)] ?: 0f) == 1f && Control.heardOnMain(d, values)
    }
    // Among the live decks, one with control 68 set wins; otherwise the first in Role.DECKS order.
    val deck = live.firstOrNull { (values[Control.id(it, 68)] ?: 0f) == 1f }
        ?: live.firstOrNull() ?: return null
    val t = decks[deck]!!.track
    val shift = (values[Control.id(deck, 9)] ?: 0f).toInt()
    // Rounded to one decimal: 124.0 with a tempo change of 0.025 gives 127.1.
    val bpm = t.bpm?.let { Math.round(it * (1.0 + Control.tempoChange(deck, values)) * 10.0) / 10.0 }
    return FitTo(deck, bpm, t.key.takeIf { it.isNotEmpty() }?.let { k -> shiftKey(k, shift) })
}

internal fun keysFit(a: String, b: String): Boolean {
    val (n1, l1) = keysFitParse(a) ?: return false
    val (n2, l2) = keysFitParse(b) ?: return false
    // Same letter: same number or one step either way on the wheel, with 12 wrapping to 1
    // (floorMod gives 11 for 1 vs 12). Different letter: only the same number counts, e.g. 8A and
    // 8B.
    return if (l1 == l2) setOf(0, 1, 11).contains(Math.floorMod(n1 - n2, 12))
    else n1 == n2
}

internal fun bpmFits(bpm: Double?, to: Double?): Boolean {
    if (bpm == null || to == null || to <= 0) return false
    // Half and double time count as fits: a 64 BPM track doubles to 128 and fits a 128 target,
    // since |128 − 128| / 128 = 0 ≤ 0.06.
    return listOf(bpm, bpm * 2, bpm / 2).any { abs(it - to) / to <= BPM_FIT }
}

// --- Table: sort + fit filters ----------------------------------------------

/** The library rows after the fit filters and, if [sort] is set, the chosen sort. */
internal fun deskRows(tracks: List<Track>, fit: FitTo?, sort: Boolean = true): List<Track> {
    var rows = tracks
    if (fit != null && DeskTable.fitsKey && fit.key != null) {
        rows = rows.filter { t -> t.key?.let { keysFit(it, fit.key) } == true }
    }
    if (fit != null && DeskTable.fitsBpm && fit.bpm != null) {
        rows = rows.filter { bpmFits(it.bpm, fit.bpm) }
    }
    val by = DeskTable.sort
    return if (sort && by != null) {
        when (by) {
            TrackSort.TITLE -> rows.sortedBy { it.title.lowercase() }
            TrackSort.ARTIST -> rows.sortedBy { it.artist.lowercase() }
            TrackSort.BPM -> rows.sortedBy { it.bpm ?: Double.MAX_VALUE }
            TrackSort.KEY -> rows.sortedBy { it.key?.trim()?.let { k ->
                CAMELOT.find(k)?.let { m -> m.groupValues[1].toInt() * 2 + (if (m.groupValues[2].uppercase() == "B") 1 else 0) }
            } ?: Int.MAX_VALUE }
            TrackSort.TIME -> rows.sortedBy { it.durationMs ?: Long.MAX_VALUE }
        }.let { if (DeskTable.ascending) it else it.reversed() }
    } else rows
}
