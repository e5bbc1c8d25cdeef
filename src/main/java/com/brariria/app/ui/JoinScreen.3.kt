/*
 * Draws one device row of a shared list: status dot, name and status text, then either a sharing
 * tag or a remove button. The flag self picks the labels and which trailing item appears. Nothing
 * here changes removing, so the first tap only calls onRemove, and removing must be set from
 * outside before a tap reaches onRemoveConfirmed.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

fun GuestDeviceCard(
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BleDot(d.online)
            ControlSpacer(10.dp)
            // Weight 1 gives this column the leftover width, keeping the trailing tag or button on
            // screen while long text is cut to one line.
            Column(Modifier.weight(1f)) {
                // The local phone's name is built from its deviceId plus "-mobile"; d.name is
                // ignored for it.
                Text(
                    if (self) "${HostNames.of(d.deviceId)}-mobile" else d.name,
                    color = Palette.text, style = Type.body, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                // Self wins over online, so your own phone never shows a Wi-Fi or last-seen
                // status.
                Text(
                    if (self) "This phone, in your hand" else if (d.online) "On Wi-Fi" else "Seen moments ago",
                    color = Palette.subtle, style = Type.caption, maxLines = 1,
                )
            }
            // Only another device that is online gets this tag; an offline one has no trailing
            // item.
            if (!self && d.online) BleTone(BrOk, "Sharing")
            // Only your own slot is yours to drop; a second tap confirms.
            if (self) ToolButton(
                label = if (removing) "Tap again to remove" else "Remove me",
                primary = removing,
                modifier = Modifier.padding(start = 6.dp),
                onClick = { if (removing) onRemoveConfirmed() else onRemove() },
            )
        }
    }
}
