package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one selectable host candidate with its role badge, name and Wi-Fi hint.
@Composable
private fun CandidateRow(
    c: HostCandidate,
    picked: Boolean,
    color: Color,
    onPick: () -> Unit,
) {
    // The same shape is used for the clip and the border so their corners match.
    val shape = RoundedCornerShape(10.dp)
    // Clip comes before background and clickable so the fill and ripple follow the rounded shape,
    // and the inner padding comes last so the whole row stays tappable. Rows that cannot host get
    // no click handler at all.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(shape)
            .background(if (picked) color.copy(alpha = 0.12f) else Color.Transparent)
            .border(if (picked) 2.dp else 1.dp, if (picked) color else Palette.line, shape)
            .then(if (c.canHost) Modifier.clickable(onClick = onPick) else Modifier)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A host-capable role gets the coloured badge; otherwise a muted one.
        c.role?.let { r -> if (c.canHost) RoleBadge(r) else Badge(r.label, Palette.surface3) }
        Spacer(Modifier.width(10.dp))
        // Weight takes the leftover width, which keeps the hint or radio at the right edge while
        // long names ellipsize.
        Text(
            c.name,
            color = if (c.canHost) Palette.text else Palette.text3,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Rows that can't be picked show the hint in place of the radio.
        if (!c.canHost) {
            Text("Needs Wi-Fi", color = Palette.text3, fontSize = 12.sp)
        } else {
            // Radio indicator.
            Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(2.dp, if (picked) color else Palette.text3, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (picked) Box(Modifier.size(10.dp).clip(CircleShape).background(color))
            }
        }
    }
}
