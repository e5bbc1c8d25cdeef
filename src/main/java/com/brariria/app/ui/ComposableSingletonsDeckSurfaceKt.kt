/*
 * Keeps one shared lambda that draws the play/pause glyph in whatever color the caller passes.
 */
package com.brariria.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Size is fixed at 46 by 24 dp, so callers supply only the color.
 */
internal val playPauseGlyphLambda: @Composable
(Color) -> Unit = { color ->
    PlayPauseGlyph(color = color, modifier = Modifier.size(width = 46.dp, height = 24.dp))
}
