package com.brariria.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.app.session.SharedDevice

// Content of the card for one device in the guest list: its badges, name, listening tags and
// the remove or keep actions.
@Composable
private fun GuestDeviceCardContent(
    d: SharedDevice,
    self: Boolean,
    removing: Boolean,
    onRemoveConfirmed: () -> Unit,
    onRemove: () -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Device id 0 is always labelled Host; other devices show a role badge only when
            // surface is set.
            if (d.id == 0) Badge("Host", Palette.text) else d.surface?.let { RoleBadge(it) }
            Spacer(Modifier.width(10.dp))
            // The weight lets the name column take the leftover width, so long names are cut with
            // an ellipsis instead of pushing tags and actions off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    if (self) "${d.name} (this PC)" else d.name,
                    color = Palette.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!d.online) {
                    Text(
                        "Not heard from recently",
                        color = Palette.text3,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            d.listening.forEach { b -> BusTag(b) }
            // The host and this PC never get a remove action.
            if (d.id != 0 && !self) {
                // Removal takes two taps. "Keep" calls the same onRemove as the first tap, so the
                // caller must toggle the removing state both ways.
                if (removing) {
                    Text("Remove", color = Palette.clip, fontSize = 13.sp, modifier = Modifier.clickable { onRemoveConfirmed() }.padding(8.dp))
                    Text("Keep", color = Palette.text2, fontSize = 13.sp, modifier = Modifier.clickable { onRemove() }.padding(8.dp))
                } else {
                    Text("Remove", color = Palette.text3, fontSize = 13.sp, modifier = Modifier.clickable { onRemove() }.padding(8.dp))
                }
            }
        }

    }
}
