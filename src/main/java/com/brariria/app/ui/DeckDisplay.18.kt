package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stores the new shift and reports it to the caller.
private fun keyDialogStep(semitones: MutableIntState, to: Int, onShift: (Int) -> Unit) {
    // Stores before reporting, so an onShift that reads semitones already sees the new value.
    semitones.intValue = to; onShift(to)
}

// The key dialog's content: the key label, the key readout with its caption, and the
// step buttons that shift the key by semitones.
@Composable
private fun keyDialogContent(
    keyName: String,
    keyColour: Color,
    semitones: MutableIntState,
    onShift: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Key", color = Palette.Text2, fontSize = 14.sp)
        Gap(8)

        // Big readout: the Camelot code when the key parses; otherwise the key as given
        // (or "0" when empty) with no shift, else the signed shift
        val shown = camelot(keyName, semitones.intValue)
            ?: if (semitones.intValue == 0) keyName.ifEmpty { "0" } else signed(semitones.intValue)
        Text(shown, color = keyColour, fontSize = 44.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        Text(
            when {
                semitones.intValue == 0 -> "The track's own key"
                // Checked at shift zero only to test whether the key parses at all; an unparsed
                // key falls back to a bare semitone count.
                camelot(keyName, 0) == null -> "${signed(semitones.intValue)} semitones"
                else -> "$keyName ${signed(semitones.intValue)}"
            },
            color = Palette.Text3, fontSize = 13.sp,
        )

        Gap(16)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The steps only report the new shift; semitones changes only when the caller stores
            // it. Enabling the minus button above -12 and plus below 12 keeps stepping within
            // -12..12.
            KeyStep("\u2212", keyColour, semitones.intValue > -12, onClick = { onShift(semitones.intValue - 1) })
            KeyStep("Reset", Palette.Text2, semitones.intValue != 0, wide = true, onClick = { onShift(0) })
            KeyStep("+", keyColour, semitones.intValue < 12, onClick = { onShift(semitones.intValue + 1) })
        }

    }
}
