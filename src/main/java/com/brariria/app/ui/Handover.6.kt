package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Circular host glyph with a one-line caption; outlined in the host colour when lit.
@Composable
private fun End(name: String, color: Color, lit: Boolean) {
    // The fixed 76dp width caps the caption, so a long name is cut off with an ellipsis instead of
    // widening the column.
    Column(
        modifier = Modifier.width(76.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping comes first so that the border or the fill stays inside the circle. A lit glyph
        // gets only the coloured border and an unlit one gets only the surface3 fill, never both.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .then(
                    if (lit) Modifier.border(2.dp, color, CircleShape)
                    else Modifier.background(Palette.surface3)
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A 24dp glyph in the 44dp circle leaves a 10dp margin on each side.
            HostGlyph(color, 24.dp)
        }
        Gap(6)
        Text(
            name,
            color = if (lit) Palette.text else Palette.text2,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
