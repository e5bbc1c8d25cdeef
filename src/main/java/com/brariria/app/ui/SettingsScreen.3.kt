package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.library.StorageStops
import com.brariria.app.library.StorageUse

/**
 * Settings screen: a scrollable column with a header row (back control and title), followed by
 * the optional extra section, the optional desktop card, the storage limit card and the lossless
 * card.
 */
@Composable
fun SettingsScreen(
    storage: StorageUse, // current offline storage usage
    totalBytes: Long, // the total the limit stops are derived from
    lossless: Boolean,
    limitGb: Int, // the saved storage limit, in GB
    switching: Float?, // progress of a running switch, null when idle
    onLossless: (Boolean) -> Unit,
    onLimit: (limitGb: Int) -> Unit,
    onBack: () -> Unit,
    /** Optional section shown above the cards; null hides it. */
    set: (@Composable () -> Unit)? = null,
    /** Current desktop setting; null hides the desktop card. */
    desktop: Boolean? = null,
    onDesktop: (Boolean) -> Unit = {},
) {
    // The selectable limit stops, and the shown stop, which resets to the saved limit whenever
    // the limit or the stops change.
    val stops = remember(totalBytes) { StorageStops.of(totalBytes) }
    // The shown value starts at a stop, not at limitGb itself, so a saved limit that falls between
    // stops shows as the stop indexOf picks. The same state object goes to both the limit and
    // lossless cards, so both read one pending value.
    val shown = remember(limitGb, stops) { mutableIntStateOf(stops[StorageStops.indexOf(stops, limitGb)]) }

    // The background comes before the scroll so it fills the whole viewport. The padding comes
    // after it, so the bottom 24dp scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: circular back control + title.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clip comes before clickable so the press ripple stays inside the 48dp circle.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                BackGlyph()
            }
            Spacer(Modifier.width(4.dp))
            Text("Settings", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        Gap(12)

        // Optional section supplied by the caller.
        if (set != null) {
            set()
            // Each gap sits inside its branch, so a hidden section leaves no extra space.
            Gap(8)
        }

        // Desktop card, only when a desktop setting is given.
        desktop?.let { on ->
            Card { desktopContent(desktop = on, onDesktop = onDesktop) }
            Gap(8)
        }

        // Storage limit card.
        Card { limitContent(stops, storage, shown, limitGb, onLimit) }

        Gap(8)

        // Lossless card.
        Card { losslessContent(switching, lossless, storage, onLossless, shown) }
    }
}
