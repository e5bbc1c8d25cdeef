package com.brariria.app.ui

import androidx.compose.runtime.Composable
import com.brariria.link.DeckView
import com.brariria.link.Levels
import com.brariria.link.Role

/**
 * Both layouts take identical arguments; levels stays a lambda, so each layout reads it only when
 * it calls it.
 */
@Composable
fun MixerSurface(
    channels: Pair<Role, Role>,
    values: Map<Int, Float>,
    input: Input,
    decks: Map<Role, DeckView>,
    levels: () -> Levels,
) {
    // Booth layout when LocalBooth is set, otherwise the phone mixer.
    if (LocalBooth.current) BoothMixer(channels, values, input, decks, levels)
    else PhoneMixer(channels, values, input, decks, levels)
}

// Assignment sides and their positions: A at -1, THRU at 0, B at 1.
private val ASSIGN_SIDES = listOf("A" to -1f, "THRU" to 0f, "B" to 1f)
