/*
 * Keeps two shared lambdas that draw the start and join glyphs in a caller-given color.
 */
package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * No modifier is passed here, unlike the play/pause lambda.
 */
internal val startGlyphLambda: @Composable
(Color) -> Unit = { color ->
    StartGlyph(color = color)
}

internal val joinGlyphLambda: @Composable
(Color) -> Unit = { color ->
    JoinGlyph(color = color)
}
