package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Perform / Practice switch, drawn as a row of selectable segments.
@Composable
private fun LayoutSwitch() = Row(
    Modifier.height(30.dp).clip(RoundedCornerShape(8.dp))
        .background(Palette.surface2).padding(3.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
) {
    // Each pair maps a label to the value of BoothShown.practice it selects, so Perform means
    // practice is false; list order sets left-to-right order.
    for ((label, value) in listOf("Perform" to false, "Practice" to true)) {
        // The two values differ, so exactly one segment is on at any time.
        val on = BoothShown.practice == value
        // Tapping the segment that is already on assigns the same value again.
        Box(
            Modifier.fillMaxHeight().clip(RoundedCornerShape(6.dp))
                .background(if (on) Palette.surface3 else Palette.surface2)
                .selectable(on) { BoothShown.practice = value }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                color = if (on) Palette.text else Palette.text3, fontFamily = Sora)
        }
    }
}
