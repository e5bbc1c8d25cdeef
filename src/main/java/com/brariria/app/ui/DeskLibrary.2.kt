package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// FitChips lays out the fit key and BPM toggles with an optional deck label,
// and FitChip draws a single pill-shaped toggle.

@Composable
private fun FitChip(label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Fifty percent corners give a pill shape at either height.
    val shape = RoundedCornerShape(50)
    // A chip shows as lit only when it is both on and enabled, so a flag that stays on is drawn
    // unlit while there is no value to match against.
    val lit = on && enabled
    Box(
        Modifier
            .height(if (LocalBooth.current) 28.dp else 36.dp)
            .clip(shape)
            .background(if (lit) Palette.ok else Palette.surface2)
            .border(1.dp, if (lit) Palette.ok else Palette.line, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (lit) Palette.onAccent else if (enabled) Palette.text2 else Palette.text3,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
fun FitChips(fit: FitTo?) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // With a key of 8A this reads "Fits key · 8A"; with no key it is just "Fits key".
        val keyLabel = "Fits key" + (fit?.key?.let { " · $it" } ?: "")
        // The chip is not clickable without a key, so the shared flag keeps its state until a key
        // is present again.
        FitChip(keyLabel, DeskTable.fitsKey, fit?.key != null) { DeskTable.fitsKey = !DeskTable.fitsKey }
        FitChip("BPM ±6%", DeskTable.fitsBpm, fit?.bpm != null) { DeskTable.fitsBpm = !DeskTable.fitsBpm }
        if (fit != null) {
            // This weighted spacer pushes the deck label to the end of the row.
            Box(Modifier.weight(1f))
            // A bpm of 128 renders as " · 128.0" after the deck label.
            Text(
                fit.deck.label + (fit.bpm?.let { " · %.1f".format(it) } ?: ""),
                color = Palette.role(fit.deck), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}
