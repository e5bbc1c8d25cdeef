package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageUse

// Body of the lossless and compact stem-format section: two selectable stem choices,
// the confirmation dialog for switching to lossless, and the progress readout shown
// while a switch is running.
@Composable
private fun SettingsScreenContent(
    switching: Float?,
    lossless: Boolean,
    storage: StorageUse,
    onLossless: (Boolean) -> Unit,
    shown: MutableIntState
) {
    // sizes under 10 MB are not worth showing on a pill
    val stemGb =
        storage.losslessExtra.takeIf { it >= 10_000_000L && !lossless }
    // a shown limit of 0 means no limit; the limit is counted in decimal gigabytes
    val overStem =
        stemGb != null && shown.intValue != 0 &&
                storage.total + stemGb > shown.intValue * 1_000_000_000L
    // The saving is offered only while lossless and only from 10,000,000 bytes up, so it appears
    // on the Compact pill, the choice that would free it.
    val savedMb =
        storage.compactSaving.takeIf { it >= 10_000_000L && lossless }
    // Null keeps the dialog closed; 0 or 2 opens it with that value.
    var confirming by remember { mutableStateOf<Int?>(null) }
    // ━━ STEM FORMAT ━━ a segmented control between the two formats, with the space it
    // moves on the pill that would take you there -- how much you free choosing
    // Compact, or what Lossless would grow the library by. Switching to Lossless
    // stops to confirm; Compact just happens.
    Column {
        Text("Stem format", fontSize = 15.sp, color = Palette.text)
        Gap(8)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Palette.surface2)
                .padding(3.dp)
        ) {
            // Compact calls through with no dialog, even when already compact.
            StemChoice(
                "Compact",
                on = !lossless,
                note = savedMb?.let { "−${sized(it)}" },
                noteColor = Palette.ok,
                Modifier.weight(1f)
            ) { onLossless(false) }
            StemChoice(
                "Lossless",
                on = lossless,
                note = stemGb?.let { "+${sized(it)}" },
                noteColor = if (overStem) Palette.clip else Palette.text2,
                Modifier.weight(1f)
            ) {
                // With total 9.5 GB, extra 0.8 GB and a shown limit of 10, 10.3e9 exceeds 10e9, so
                // the dialog gets 2 instead of 0.
                when {
                    // already lossless: nothing to confirm
                    lossless -> confirming = null
                    // switching would push the library past the shown limit
                    overStem -> confirming = 2
                    else -> confirming = 0
                }
            }
        }
        confirming?.let {
            // Both confirm and dismiss close the dialog; only confirm switches to lossless.
            LosslessDialog(it, onOk = { confirming = null; onLossless(true) }) { confirming = null }
        }
        // The readout is shown only while switching is non-null.
        if (switching != null) {
            SwitchProgress(
                switching,
                // the negative IS the gain: what you free switching to compact
                if (lossless) "+${sized(storage.losslessExtra)}" else "−${sized(storage.compactSaving)}"
            )
        }
    }

}
