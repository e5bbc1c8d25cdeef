package com.brariria.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared palette between decks, mixer, and controls: a dark surface ladder, text shades, one
 * colour per deck and per module, and the hot cue colours.
 */
object Palette {
    /**
     * Surfaces step from ground up through surface1 to surface3, each lighter than the last, so
     * stacked panels stay distinct on the dark base.
     */
    val ground = Color(0xFF0E0F11)
    val surface1 = Color(0xFF16181B)
    val surface2 = Color(0xFF1E2125)
    val surface3 = Color(0xFF282C31)
    val line = Color(0xFF343940)
    val text = Color(0xFFECEDEE)
    val text2 = Color(0xFFA9AEB5)
    val text3 = Color(0xFF80868E)
    /**
     * Same value as ground, so text on an accent fill matches the background it cuts out of.
     */
    val onAccent = Color(0xFF0E0F11)

    val deckA = Color(0xFF3DA5FF)
    val deckB = Color(0xFFFF8F2E)
    val deckC = Color(0xFF2ED3C6)
    val deckD = Color(0xFFFF6EB4)

    val mixer = Color(0xFFECEDEE)
    val playlist = Color(0xFF8C7BFF)
    val beatFx = Color(0xFFD86BFF)
    val cue = Color(0xFFFFC53D)
    val ok = Color(0xFF45D483)
    val clip = Color(0xFFFF4D4D)

    /**
     * Eight colours, indexed by hot cue slot.
     */
    val hotCues = listOf(
        Color(0xFFFF4D6D), Color(0xFFFF8F2E), Color(0xFFFFC53D), Color(0xFF45D483),
        Color(0xFF2ED3C6), Color(0xFF3DA5FF), Color(0xFF8C7BFF), Color(0xFFE06CFF),
    )
}
