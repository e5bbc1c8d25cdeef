package com.brariria.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

private val stemsColor = Palette.BeatFx

private fun StorageSection(
            Text("Max storage", Modifier.weight(1f), color = Palette.Text, fontSize = 15.sp)
            // A shown value of 0 is never flagged as over. Otherwise the limit is in decimal
            // gigabytes, so 50 means over once total exceeds 50,000,000,000 bytes.
            Limit(shown.shownValue(), shown.shownValue() != 0 &&
                storage.total > shown.shownValue() * 1_000_000_000L)
        }
        Gap(4)
        val onMove = remember(shown) { { gb: Int -> shown.setShown(gb) } }
        StorageSlider(stops, shown.shownValue(), storage, onMove, onSet)
            Usage(Palette.Playlist, "Tracks", storage.tracks)
}

private fun onLosslessAction(
        confirming.setConfirming(storage.clearedByLossless(
            shown.shownValue() * 1_000_000_000L, System.currentTimeMillis()))
}

private fun confirmLossless(onLossless: (Boolean) -> Unit, confirming: MutableState<Int?>) {
    confirming.setConfirming(null)
    onLossless(true)
}
