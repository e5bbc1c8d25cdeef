package com.brariria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brariria.link.Role

/** A compact row of deck letters. */
@Composable
private fun Letters(decks: List<Role>) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // An empty list leaves the row blank.
        decks.forEach { d ->
            Text(d.letter, color = Palette.role(d), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * The wide Cue button — a headphone glyph so its meaning is obvious at a glance (no words).
 * A press calls [onTap].
 */
@Composable
private fun CueButton(on: Boolean, onTap: () -> Unit) {
    // The gesture handler outlives recompositions, so it reads the latest onTap through this state.
    val tapState by rememberUpdatedState(onTap)
    // Clip comes before background so the fill follows the rounded corners.
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(8.dp))
            .background(if (on) Palette.cue else Palette.surface2)
            .pointerInput(Unit) {
                // Each gesture ends only when every pointer lifts, so holding or adding fingers
                // never calls onTap twice.
                awaitEachGesture {
                    // Fires on touch-down rather than release, so the toggle reacts with no lift
                    // delay; a down already consumed by another handler is skipped.
                    awaitFirstDown()
                    tapState()
                }
            },
        contentAlignment = Alignment.Center,
    ) { HeadphoneGlyph(if (on) Palette.onAccent else Palette.text2) }
}
