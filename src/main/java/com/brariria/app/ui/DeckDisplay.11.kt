package com.brariria.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Role

@Composable
private fun DeckHeader(
    deck: Role,
    values: Map<Int, Float>,
    input: Input,
    lead: @Composable (Dp) -> Unit,
    loading: String?,
) {
    // Measured here so the jog size follows the width this header is given, not a fixed value.
    BoxWithConstraints {
        val jog = boothJog(maxWidth)
        Column {
            // The lead mark, sized to the jog, with the loading state beside it.
            Row {
                lead(jog)
                Box(Modifier.size(12.dp))
                // Weighted to take the width left after the lead and 12dp spacer; null shows the
                // placeholder, and long titles end in an ellipsis after two lines.
                Text(
                    loading ?: "No track loaded",
                    color = Palette.text3, fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.weight(1f),
                )
            }
            Gap(8)
            BoothRoutes(deck, values, input)
        }
    }
}
