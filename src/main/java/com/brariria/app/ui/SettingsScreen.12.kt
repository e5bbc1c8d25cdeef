package com.brariria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// Confirmation shown before switching to lossless stems; warns how many tracks would be removed.
@Composable
private fun LosslessDialog(cleared: Int, onOk: () -> Unit, onCancel: () -> Unit) {
    // Back press or tapping outside runs onCancel, so dismissing never confirms the switch.
    Dialog(onDismissRequest = onCancel) {
        Card {
            Column(horizontalAlignment = Alignment.Start) {
                // The deletion sentence is left out when cleared is zero or below; exactly 1 reads
                // "track", so 3 gives "3 tracks will be deleted."
                Text("Switching to lossless stems will exceed the storage limit.${if (cleared > 0) " ${cleared} ${if (cleared == 1) "track" else "tracks"} will be deleted." else ""}", color = Palette.text, fontSize = 15.sp)
                Gap(16)
                // Buttons pack toward the right edge 8dp apart, with OK last.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                    DialogButton("Cancel", Palette.text2, onClick = onCancel)
                    DialogButton("OK", Palette.playlist, onClick = onOk)
                }
            }
        }
    }
}
