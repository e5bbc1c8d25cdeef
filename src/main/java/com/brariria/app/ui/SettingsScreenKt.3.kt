package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageUse

private val stemsColor = Palette.BeatFx

@Composable
private fun StorageSection(
    stops: List<Int>,
    storage: StorageUse,
    shown: MutableIntState,
    limitGb: Int,
    onLimit: (Int) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Max storage", Modifier.weight(1f), color = Palette.Text, fontSize = 15.sp)
            // A shown value of 0 is never flagged as over. Otherwise the limit is in decimal
            // gigabytes, so 50 means over once total exceeds 50,000,000,000 bytes.
            Limit(shown.shownValue(), shown.shownValue() != 0 &&
                storage.total > shown.shownValue() * 1_000_000_000L)
        }
        Gap(4)
        val onMove = remember(shown) { { gb: Int -> shown.setShown(gb) } }
        // Keyed on limitGb and onLimit so a committed value goes through applyLimit with the
        // current ones; onMove only changes the shown value.
        val onSet = remember(limitGb, onLimit) { { gb: Int -> applyLimit(limitGb, onLimit, gb) } }
        StorageSlider(stops, shown.shownValue(), storage, onMove, onSet)
        ScaleLabels(stops)
        Gap(14)
        Row(Modifier, Arrangement.spacedBy(20.dp), Alignment.Top) {
            Usage(Palette.Playlist, "Tracks", storage.tracks)
            Usage(stemsColor, "Stems", storage.stems)
        }
    }
}

private fun onLosslessAction(
    over: Boolean,
    lossless: Boolean,
    storage: StorageUse,
    onLossless: (Boolean) -> Unit,
    shown: MutableIntState,
    confirming: MutableState<Int?>,
) {
    // Over the limit, switching to lossless would clear items, so ask first.
    if (over && !lossless) {
        // Uses the shown limit, not limitGb, converted to bytes the same way.
        confirming.setConfirming(storage.clearedByLossless(
            shown.shownValue() * 1_000_000_000L, System.currentTimeMillis()))
    } else {
        onLossless(true)
    }
}

private fun confirmLossless(onLossless: (Boolean) -> Unit, confirming: MutableState<Int?>) {
    // Cleared before switching so the pending confirmation is dropped.
    confirming.setConfirming(null)
    onLossless(true)
}
