package com.brariria.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import com.brariria.link.Control
import com.brariria.link.Role

// Top-level functions of the deck display screen: the card that wraps a key dialog's content and a
// handler that forwards a loop button's press to the input.
// Declared elsewhere in this file:
// @Composable fun keyDialogCardContent(key: String, color: Color, semitones: MutableIntState, shift: (Int) -> Unit)

@Composable
private fun keyDialogCard(key: String, color: Color, semitones: MutableIntState, shift: (Int) -> Unit) {
    // Arguments pass through unchanged; the card only adds the surrounding frame.
    Card {
        keyDialogCardContent(key, color, semitones, shift)
    }
}

// Sends the loop control as fully on or off, depending on whether the button is pressed.
private fun loopButtonPressed(input: Input, deck: Role, code: Int, pressed: Boolean) {
    // Press and release both go to the same Control.id for this deck and code, sending 1f then 0f,
    // so the loop state follows the button.
    input.invoke(Control.id(deck, code), if (pressed) 1f else 0f, true)
}
